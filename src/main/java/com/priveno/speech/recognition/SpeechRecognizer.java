/*
 * Installs a native speech library into the app cache directory if it is absent, loads it, and
 * then wires a SpeechEngine to a callback that holds this recognizer. The handler methods log the
 * event and drive the engine's lifecycle: onReady starts it, while onInactive and onError stop it
 * and then release it. The shutdown method pairs the native stop and join calls with the same
 * engine stop and release steps.
 */
package com.priveno.speech.recognition;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.n;
import android.util.Log;

import com.priveno.speech.util.LibraryInstaller;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";
    
    // ===========================================================
    // 타입 선언 
    // ===========================================================
    // 음성인식 모드 ================================================
    private static String MODE_ISOLATION = "ISOLATION";
    private static String MODE_DICTATION = "DICTATION";
    private static String MODE_WEB = "WEB";
    private static String MODE_LOCAL = "LOCAL";
    
    // 음성인식 언어 ================================================
    private static String LANG_KO_KR = "ko_KR"; // 한국어
    private static String LANG_EN_US = "en_US"; // 영어
    private static String LANG_JA_JP = "ja_JP"; // 일본어
    
    // Vocoder ====================================================
    private static String CODEC_ADPCM = "ADPCM";
    private static String CODEC_SPEEX = "SPEEX";
    
    // 이벤트 코드 ================================================
    private static int EVENT_READY          = 2000;
    private static int EVENT_INACTIVE       = 2001;
    private static int EVENT_ERROR          = 2002;
    private static int EVENT_EPD            = 2003;
    private static int EVENT_PARTIAL_RESULT = 2004;
    private static int EVENT_FINAL_RESULT   = 2005;
    private static int EVENT_ACTIVE         = 2006;
    private static int EVENT_TIMEOUT        = 2007;
    private static int EVENT_CANCEL         = 2008;
    private static int EVENT_BUSY           = 2009;
    private static int EVENT_VOLUME         = 2010;
    private static int EVENT_SESSION_END    = 3901;
    
    /**
     * Counted as samples at 16000 Hz, a FRAME_SIZE of 320 is 20 ms, and a BUFFER_SIZE of 320000 is
     * 1000 frames, or 20 s.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int MAX_RETRY_COUNT = 10;
    
    private static final int FRAME_SIZE = 320;
    private static final int BUFFER_SIZE = 320000;
    
    // 설정값
    private String serverUrl;
    private int    port;
    private String apiKey;
    private String userId;
    private String deviceId;
    private String sessionId;
    private String clientVersion;
    private int    timeout;
    private String codec;
    private String language;
    private String mode;
    
    private Context appContext;
    /**
     * Stays null until setListener is called, so every handler checks for null before it reads the
     * listener.
     */
    n listener = null;
    
	// 라이브러리 ================================================
    private SpeechEngine engine = null;  
    
    /**
     * The library path is fixed under getCacheDir(), so each construction within the same app
     * looks for the same file.
     */
    private SpeechRecognizer(Context context) {
        String device = Build.HARDWARE;
        String client_version = "Android-" + Build.VERSION.RELEASE;
        
        String libPath = context.getCacheDir().getAbsolutePath() + "/libdialoid-apklib.so";
        try {
            // Only a missing file triggers an install, and a file already at libPath is loaded as
            // it is.
            if (!new File(libPath).exists()) {
            	LibraryInstaller.install("/libs/armeabi/libdialoid-apklib", libPath);
            }
        } catch (IOException e) {
        	// Wrapping the IOException as a RuntimeException aborts construction instead of going
        	// on without the library on disk.
        	throw new RuntimeException("Can not install library to " + libPath);
        }
        try {
            // System.load needs an absolute path, which getAbsolutePath() provides; the native
            // methods of this class, such as addSpeech, stop, join, startListening and setUserEPD,
            // depend on this load having happened.
            System.load(libPath);
        } catch (Exception e) {
        	throw new RuntimeException("Can not load library from " + libPath);
        }
        
        this.engine = new SpeechEngine();
        // The callback gets this instance, and the engine exists only after the library load above
        // has succeeded.
        this.engine.setCallback(new RecognizerCallback(this));
    }
    
    private void notifyEvent(int type) {
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void setListener(n listener) {
        this.listener = listener;
    }
    
    private void onSpeechText(String text) {
    }
    
    private void onSpeechEventWithCode(String speechText, int code) {
    }
    
    private void onFinalResult(String[] resultText) {
        Log.d(TAG, "handleOnFinalResult()");
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void onInactive() {
        Log.d(TAG, "handleOnInactive()");
        
        // Stop comes before release, the same order used in onError and shutdown.
        engine.stop();
        engine.release();
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void onError(int error) {
        Log.d(TAG, "handleOnError() - " + error);
        
        engine.stop();
        engine.release();
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void onRecognizedText(String partialResult) {
    }
    
    private void onEpd() {
        Log.d(TAG, "handleOnEPD()");
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void onReady(String sessionId) {
        Log.d(TAG, "handleOnReady()");
        
        // The engine is started only once the ready event arrives, not in the constructor.
        engine.start();
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    private void onPartialResult(String partialResult) {
        Log.d(TAG, "handleOnPartialResult()");
        
        if (listener != null) {
            n l = listener;
        }
    }
    
    // JNI
   final native int addSpeech(short[] buffer);
   private native void stop();
   private native void join();
   
   /**
    * Runs the native stop, then the engine stop and release, then the native join. The numbered
    * log lines show how far a stalled shutdown got.
    */
   public final void shutdown() {
       Log.d(TAG, "====== 1");
       stop();
       Log.d(TAG, "====== 2");
       engine.stop();
       Log.d(TAG, "====== 3");
       engine.release();
       join();
       Log.d(TAG, "====== 4");

       if (listener != null) {
           n l = listener;
       }
   }
   
   public native boolean startListening();
   public native void setUserEPD();
}
