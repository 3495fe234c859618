/*
 * A WebView that fetches and shows one ad at a time. The two configuring constructors read
 * settings from layout attributes or from a string map, show loading HTML, and start a
 * DranedorAdTask when both the device id and the ad space id are known. setupAndGetAd fills a
 * query map through the setup helpers, and getDranedorAd sends it as a GET, turns the JSON reply
 * into HTML in _adContent and collects beacon URLs into the caller's list. Failures go to
 * callAdFailed, while callAdReturned shows the view and notifies the listener. Refresh is driven
 * by dranedorHandler: it starts when the window becomes visible and is cleared when the window is
 * hidden or the view is destroyed.
 */
package com.dranedor.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DranedorAdView extends WebView implements DranedorAdListener {
	
	/**
	 * Used in place of the WebView's own user agent when that contains "Dev Phone"; the result is
	 * sent as h.user-agent.
	 */
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; T-Mobile G1 Build/CRB43) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	private static final String JSON_URL = "url";
	private static final String JSON_TYPE = "type";
	private static final String JSON_CONTENT = "content";
	private static final String JSON_FORMAT_TEXT = "text";
	private static final String JSON_DESTINATION = "destination";
	private static final String JSON_FORMAT = "format";
	private static final String JSON_COMPONENTS = "components";
	private static final String JSON_FORMAT_BANNER = "banner";
	private static final String JSON_FORMAT_MPU = "iab300x250";
	private static final String JSON_ERROR = "error";
	private static final String BEACON_TYPE = "metadata";
	/**
	 * Read by index in the layout constructor and recycled there, so it must not be read
	 * afterwards.
	 */
	private TypedArray _config;
	private String _adSpaceId;
	private String _bgColour;
	private String _textColour;
	private String _adText;
	private String loadingText = "";
	private static final String WHITE = "#FFFFFF";
	private static final String BLACK = "#000000";
	/**
	 * A format template with one %s for the text colour; the constructors replace it with the
	 * finished opening tag, or with DIV_TAG_NO_STYLE when the text colour is exactly #000000.
	 */
	private String _divTagOpen = "<div align=\"center\" style=\"color:%s\">";
	private static final String DIV_TAG_CLOSE = "</div>";
	private static final String DIV_TAG_NO_STYLE = "<div align=\"center\">";
	/**
	 * Refresh interval in milliseconds passed to dranedorHandler.sleep; both configuring
	 * constructors raise it to at least MIN_REFRESH_TIME.
	 */
	private int _refreshTime;
	boolean _refreshAd;
	private int _width;
	private int _height;
	private String _language;
	private String _androidDeviceId;
	private String _userAgent;
	private final String MEDIA_PLAYER = "MEDIA_PLAYER"; 
	/**
	 * Holds the last BeaconsTask so that callBeacons starts a new one only after the previous one
	 * has finished.
	 */
	AsyncTask beaconsTask;
	private ArrayList tagList;
	/**
	 * These static targeting fields are private and never assigned after declaration, because
	 * their setters ignore their arguments. So gender and dateOfBirth stay null, the ages stay -1,
	 * and the matching setup helpers add nothing.
	 */
	private static String gender;
	private static int age = -1;
	private static int ageLow = -1;
	private static int ageHigh = -1;
	private static Date dateOfBirth;
	/**
	 * Lower bound for _refreshTime, in milliseconds.
	 */
	private static final int MIN_REFRESH_TIME = 20000;
	private static final String SDK_VERSION = "Dranedor/Android/1.1.1";
	private static final String TAG = "DranedorAdView";	

	/**
	 * Created only by the attribute and map constructors; while it is null, as after the
	 * single-argument constructor, startRefresh and stopRefresh do nothing.
	 */
	DranedorHandler dranedorHandler;
	
	private static final boolean PRODUCTION_API = true;
	private static final boolean TEST_IP = false;
	private static final String API_PROD_URL = "http://ads.example/ad/";
	private static final String API_TEST_URL = "http://test.ads.example/ad/";
	private static final int API_CONNECTION_TIMEOUT = 10000;
	private static final int API_READ_TIMEOUT = 30000;
	private static final String ENCODING = "utf-8";
	private static final String API_METHOD_TYPE = "GET";
	private static final String MIME_TYPE = "text/html";
	private static final char QUERY_STRING_START = '?';
	private static final char AMPERSAND = '&';
	private static final String USER_AGENT_HEAD_NAME = "h.user-agent";
	private static final String A_TAG_CLOSE = "</a>";
	private static final String IMG_TAG = "<img border=\"0\" src=\"%s\" alt=\"dranedor ad\"/>";
	private static final String A_TAG_OPEN = "<a href=\"%s\" style=\"color:%s\">";
	private static final String A_TAG_OPEN_NO_STYLE = "<a href=\"%s\">";
	private static final String URL_SEPARATOR = "#";
	private static final String JSON_BEACONS = "beacons";
	private static final String JSON_BEACON = "beacon";
	private static final String JSON_NUM_BEACONS = "numBeacons";
	String _destType;
	/**
	 * HTML built from the last parsed reply; it is reset to empty before parsing, so it stays
	 * empty when no text or image ad can be built.
	 */
	String _adContent = "";
	private boolean _testMode = false;
	private boolean _allowLocation = true;
	private DranedorAdListener listener;
	

	private static final String JSON_TYPE_AUDIO = "audio";

	private static final String JSON_IMAGE = "image";

	private static final String JSON_TYPE_VIDEO = "video";
	private static final String JSON_TYPE_EXTERNAL_URL = "external_url";
	private static final String JSON_TYPE_MARKET = "android";
	private static final String JSON_TYPE_URL = "url";
	private static final String JSON_TYPE_CALL = "call";
	
	/**
	 * Replaced by setupTask before each execute, since an AsyncTask instance can run only once.
	 */
	AsyncTask getAdTask=null;
	
	private String _adFormat;

	public static final String MAP_KEY_SHOW_PROGRESS = "show_progress_dialog";
	public static final String MAP_KEY_LANGUAGE = "language";
	public static final String MAP_KEY_ALLOW_LOCATION = "allow_location";
	public static final String MAP_KEY_TEST_MODE = "test_mode";
	public static final String MAP_KEY_AD_HEIGHT = "ad_height";
	public static final String MAP_KEY_AD_WIDTH = "ad_width";
	public static final String MAP_KEY_REFRESH_TIME = "refresh_time";
	public static final String MAP_KEY_REFRESH_AD = "refresh_ad";
	public static final String MAP_KEY_AD_TEXT = "ad_text";
	public static final String MAP_KEY_TEXT_COLOUR = "text_colour";
	public static final String MAP_KEY_BACKGROUND_COLOUR = "background_colour";
	public static final String MAP_KEY_LOADING_TEXT = "loading_text";
	public static final String MAP_KEY_PROGRESS_TITLE = "progress_title";
	public static final String MAP_KEY_PROGRESS_TEXT = "progress_text";
	public static final String MAP_KEY_SLOT_ID = "dranedor_adslot_id";

	/**
	 * Sets up no handler, settings or loading text and starts no fetch.
	 */
	public DranedorAdView(Context context) {
		super(context);
	}

	/*****************************************************
	 * 
	 * @param context
	 * @param attrs
	 * 
	 * Called when views are inflated by the system
	 * 
	 *****************************************************/
	public DranedorAdView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// Any exception, such as a bad colour string in Color.parseColor, is caught at the end and
		// printed, and the rest of the setup is left undone.
		try{
			dranedorHandler = new DranedorHandler(this);
			
			_config = context.obtainStyledAttributes(attrs,R.styleable.DranedorAdView); 
		
			_androidDeviceId = android.provider.Settings.Secure.getString(this.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// Attributes are read by their index in the styleable array; each default applies only
			// where the attribute is absent.
			_adSpaceId = _config.getString(0); 
			_bgColour = _config.getString(5);
			_textColour = _config.getString(6);
			_adText = _config.getString(7);
			_refreshAd = _config.getBoolean(10, true);
			_refreshTime = _config.getInt(11, MIN_REFRESH_TIME);
			_testMode  = _config.getBoolean(8, false);
			_allowLocation  = _config.getBoolean(9, true);

			// For example, a configured 5000 ms becomes 20000 ms.
			if(_refreshTime < MIN_REFRESH_TIME){
				_refreshTime = MIN_REFRESH_TIME;
			}
			_width = _config.getInt(12, 300);
			_height = _config.getInt(13, 50);
			_language = _config.getString(14);
			
			// A missing or empty text colour gives white, "#FF0000" gives <div align="center"
			// style="color:#FF0000">, and exactly #000000 drops the style.
			if(_textColour==null || "".equals(_textColour)){
				_divTagOpen = String.format(_divTagOpen, WHITE);
			}else{
				if(!_textColour.equals(BLACK)){
					_divTagOpen = String.format(_divTagOpen, _textColour);
				}else{
					_divTagOpen = DIV_TAG_NO_STYLE;
				}
			}

			if(_config.getString(4) != null){
				loadingText = _config.getString(4);
			}else{
				loadingText = "Loading...";
			}
			// Every attribute read has to come before this recycle.
			_config.recycle();
			
			// Without a background colour, the view is fully transparent.
			if((_bgColour==null || "".equals(_bgColour))){
				this.setBackgroundColor(Color.argb(0, 0, 0, 0));				
			}else{				
				this.setBackgroundColor(Color.parseColor(_bgColour));
			}
			
			// The loading text stays until ad HTML replaces it.
			loadData(_divTagOpen+loadingText+DIV_TAG_CLOSE,MIME_TYPE,ENCODING);
			
			WebSettings settings = this.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setPluginsEnabled(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			
			_userAgent = settings.getUserAgentString();
			
			if(_userAgent != null && _userAgent.contains("Dev Phone")){
				_userAgent = DEFAULT_USER_AGENT;
			}

			// A first ad is fetched only when both ids are known. The cache is cleared and pending
			// handler message 0 is removed before a new task is created and run.
			if(_androidDeviceId != null && _adSpaceId != null){
				clearCache(true);
				dranedorHandler.removeMessages(0);
				setupTask();
				getAdTask.execute();
			}
		} catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	
	
	/*****************************************************
	 * 
	 * @param aContext
	 * @param aHashMap
	 * 
	 * To be called only when an AdView has to be 
	 * inflated programmatically 
	 * 
	 *****************************************************/
	public DranedorAdView(Context aContext, HashMap aHashMap) {
		super(aContext);

		dranedorHandler = new DranedorHandler(this);
		
		_androidDeviceId = android.provider.Settings.Secure.getString(this.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// Every value read from the map is cast to String, so a value of another type throws
		// ClassCastException, which the catch below prints. A null map leaves the view
		// unconfigured and fetches nothing.
		Map aMap = aHashMap;
		
		try{
			if(aMap != null){
				_adSpaceId = (String) aMap.get(MAP_KEY_SLOT_ID);
				_bgColour = (String) aMap.get(MAP_KEY_BACKGROUND_COLOUR);
				_textColour = (String) aMap.get(MAP_KEY_TEXT_COLOUR);
				_adText = (String) aMap.get(MAP_KEY_AD_TEXT);

				// Keys absent from the map keep the field defaults: _refreshAd false, _refreshTime
				// 0 (raised to 20000 below), and _width and _height 0.
				if(aMap.get(MAP_KEY_REFRESH_AD) != null){
					_refreshAd = Boolean.valueOf((String) aMap.get(MAP_KEY_REFRESH_AD));
				}

				if(aMap.get(MAP_KEY_REFRESH_TIME) != null){
					// A non-numeric string makes Integer.valueOf throw NumberFormatException,
					// which is caught below and skips the rest of the setup.
					_refreshTime = Integer.valueOf(((String) aMap.get(MAP_KEY_REFRESH_TIME)));
				}

				if(_refreshTime < MIN_REFRESH_TIME){
					_refreshTime = MIN_REFRESH_TIME;
				}

				if(aMap.get(MAP_KEY_AD_WIDTH) != null){
					_width = Integer.valueOf(((String) aMap.get(MAP_KEY_AD_WIDTH)));
				}

				if(aMap.get(MAP_KEY_AD_HEIGHT) != null){
					_height = Integer.valueOf(((String) aMap.get(MAP_KEY_AD_HEIGHT)));
				}

				if(aMap.get(MAP_KEY_LANGUAGE) != null){
					_language = (String) aMap.get(MAP_KEY_LANGUAGE);
				}

				if(aMap.get(MAP_KEY_TEST_MODE) != null){
					_testMode  = Boolean.valueOf(((String) aMap.get(MAP_KEY_TEST_MODE)));
				}


				if(aMap.get(MAP_KEY_ALLOW_LOCATION) != null){
					_allowLocation = Boolean.valueOf(((String) aMap.get(MAP_KEY_ALLOW_LOCATION)));
				}

				if(_textColour==null || "".equals(_textColour)){
					_divTagOpen = String.format(_divTagOpen, WHITE);
				}else{
					if(!_textColour.equals(BLACK)){
						_divTagOpen = String.format(_divTagOpen, _textColour);
					}else{
						_divTagOpen = DIV_TAG_NO_STYLE;
					}
				}

				if(aMap.get(MAP_KEY_LOADING_TEXT) != null){
					loadingText = (String) aMap.get(MAP_KEY_LOADING_TEXT);
				}else{
					loadingText = "Loading...";
				}

				if((_bgColour==null || "".equals(_bgColour))){
					this.setBackgroundColor(Color.argb(0, 0, 0, 0));				
				}else{				
					this.setBackgroundColor(Color.parseColor(_bgColour));
				}
				String loadingHtml = _divTagOpen+loadingText+DIV_TAG_CLOSE;
				loadData(loadingHtml, MIME_TYPE, ENCODING);

				WebSettings settings = this.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setPluginsEnabled(true);
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				_userAgent = settings.getUserAgentString();

				// The view stays hidden until callAdReturned makes it visible, whereas the layout
				// constructor leaves it showing the loading text.
				this.setVisibility(View.GONE);
				if(_userAgent != null && _userAgent.contains("Dev Phone")){
					_userAgent = DEFAULT_USER_AGENT;
				}

				/*
				 * If the device id and ad space id are present, 
				 * fetch the first ad 
				 * */
				if(_androidDeviceId != null && _adSpaceId != null){
					clearCache(true);
					dranedorHandler.removeMessages(0);
					setupTask();
					getAdTask.execute();
				}
			}  
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setupTask() {
		// A new task is needed for every execute.
		getAdTask = new DranedorAdTask(this);
	}



	/*******************************************************************
	 * 
	 * Method implementations for the DranedorAdListener
	 * 
	 *******************************************************************/
	public void DranedorAdReturned() {
	}

	/**
	 * The view's own listener callbacks are empty; notifications go to the separate listener field
	 * instead.
	 */
	public void DranedorAdFailed() {
	}
	/***************************************************************/
	
	/******************************************************************************************************************************
	 * 
	 * Call back methods notifying the registered listener
	 * 
	 ******************************************************************************************************************************/
	
		private void callAdFailed() {
		// Visibility is left unchanged; with no listener set, the failure is only logged by the
		// caller.
		if(this.listener != null){
			listener.DranedorAdFailed();
		}
	}

	final void callAdReturned() {
		// Making the view visible here undoes the GONE set by the map constructor.
		this.setVisibility(View.VISIBLE);
		if(this.listener != null){
			listener.DranedorAdReturned();			
		}
	}
	/***********************************************************************************************************/
	
	

	/*****************************************************
	 * 
	 * @param tagList
	 * 
	 * Called by the Activity to feed the DranedorAdView 
	 * with its tags - set at runtime. 
	 * 
	 *****************************************************/
	public void setTagList(ArrayList tagList) {
		// The list is held by reference and read by setupTags at each request, so later changes to
		// it reach later requests.
		this.tagList = tagList;
	}

	/*****************************************************
	 * 
	 * @param dateOfBirth
	 * 
	 * The date of birth is currently ignored and 
	 * not stored. 
	 * 
	 *****************************************************/
	public void setDateOfBirth(Date dateOfBirth) {
	}

	/*****************************************************
	 * 
	 * @param dranedorAdListener
	 * 
	 * Sets the listener notified when an ad is returned 
	 * or fails
	 * 
	 *****************************************************/
	public void setDranedorAdListener(DranedorAdListener dranedorAdListener) {
		// Replaces any earlier listener; null stops notifications.
		this.listener = dranedorAdListener;
		
	}

	final void callBeacons(List urlList) {
		// Null or empty lists are logged and ignored.
		if(urlList == null || urlList.isEmpty()) {
			Log.e(TAG, "<!-- Could not call beacon, none found. -->");	
			return;
		}

		// A new BeaconsTask starts only when none exists or the last one has finished; a list
		// passed while one is still running is not used.
		if((beaconsTask == null) || beaconsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			beaconsTask = new BeaconsTask(this, urlList);
			beaconsTask.execute();	
		}
	}

	/**
	 * Reads 8192-byte chunks until read returns 0 or less. On an IOException it keeps the bytes
	 * read so far, and they are decoded with the platform default charset.
	 */
	private String convertStreamToString(InputStream is){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				baos.write(buffer, 0, count);
			}
		}catch(IOException ie){
			Log.d(TAG, "Error reading stream: " + ie);	
		}
		return baos.toString();		
	}
	private void getDranedorAd(String adSpaceId, Map queryParameterMap, List beaconUrlList) {


	InputStream in = null;
		
		try {
			JSONObject componentsObj = null;
			JSONObject destinationObj;
			
			
			// The URL is the production base, the ad space id, '?', and then key=value pairs
			// joined by '&' in HashMap iteration order. For example, id 123 with only
			// t.format=json gives the base plus "123?t.format=json".
			StringBuilder urlBuffer = new StringBuilder();
			urlBuffer.append(API_PROD_URL);			
			urlBuffer.append(adSpaceId);
			urlBuffer.append(QUERY_STRING_START);

			String key;
			String value;
			boolean firstTime = true; 
			for (Iterator it=queryParameterMap.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				key = (String)entry.getKey();
				value = (String)entry.getValue();

				if(!firstTime) {
					urlBuffer.append(AMPERSAND);
				} else {
					firstTime = false;
				}

				urlBuffer.append(key).append('=');
				try {
					// Values are URL-encoded as UTF-8 and keys are appended as they are; if
					// encoding throws, for example on a null value, only "key=" is left for that
					// pair.
					urlBuffer.append(URLEncoder.encode(value, "utf-8"));

				} catch(Exception e) {
					Log.e(TAG, "<!-- No ad available, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");	
				}			
			}

			String urlString = urlBuffer.toString();

			Log.d(TAG, "Ad request : " + urlString);

			HttpURLConnection urlConnection = (HttpURLConnection)(new URL(urlString)).openConnection();
			urlConnection.setConnectTimeout(API_CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(API_READ_TIMEOUT);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestMethod(API_METHOD_TYPE);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply counts as a non-200 failure below.
			urlConnection.setInstanceFollowRedirects(false);

			// Any status other than 200 reports failure and returns, leaving _adContent from the
			// previous reply and the beacon list untouched.
			int responseCode = urlConnection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK) {
				callAdFailed();
				Log.e(TAG, "<!-- No ad available, HTTP response code: " + responseCode + " -->");	
				return;
			}

			in = urlConnection.getInputStream();
			String fullResponse = convertStreamToString(in);
			Log.d(TAG, "Full dranedor response: " + fullResponse);

			JSONObject jsonRoot = null;
			JSONObject beaconsJson = null;
			try {
				// getString and getJSONObject throw JSONException when a key is missing, so a
				// reply without format, destination, its type or url, or components ends in the
				// catch below.
				jsonRoot = new JSONObject(fullResponse);

				_adFormat = jsonRoot.getString(JSON_FORMAT);
				
				destinationObj = jsonRoot.getJSONObject(JSON_DESTINATION);
				_destType = destinationObj.getString(JSON_TYPE);
				String destUrl = destinationObj.getString(JSON_URL);
				
				componentsObj = jsonRoot.getJSONObject(JSON_COMPONENTS);
				JSONObject componentJson = null;
				String adContent = null;
				_adContent = "";
				// A text ad becomes the div, the optional _adText, and then the HTML-encoded
				// content inside a link styled with _textColour.
				if(JSON_FORMAT_TEXT.equals(_adFormat)){
					if(componentsObj != null){
						componentJson = componentsObj.getJSONObject(JSON_FORMAT_TEXT);
					}
					if(componentJson != null){
						adContent = componentJson.getString(JSON_CONTENT);
					}
					if(adContent != null && destUrl!=null){
						StringBuilder contentHtml = new StringBuilder(_divTagOpen);
						if(_adText != null){
							contentHtml.append(_adText);
						}
						contentHtml.append(String.format(A_TAG_OPEN, TextUtils.htmlEncode(destUrl), _textColour));
						contentHtml.append(TextUtils.htmlEncode(adContent)).append(A_TAG_CLOSE).append(DIV_TAG_CLOSE);
						_adContent = contentHtml.toString();
					}			
				}else 	if(JSON_FORMAT_BANNER.equals(_adFormat) || JSON_FORMAT_MPU.equals(_adFormat)){
					if(componentsObj != null){
						componentJson = componentsObj.getJSONObject(JSON_IMAGE);
					}
					
					String imageUrl = null; 
					if(componentJson != null){
						imageUrl = componentJson.getString(JSON_URL);
					}
					
					if(imageUrl != null && destUrl!= null){
						StringBuilder contentHtml = new StringBuilder(DIV_TAG_NO_STYLE);
						contentHtml.append(String.format(A_TAG_OPEN_NO_STYLE, TextUtils.htmlEncode(destUrl)));
						contentHtml.append(String.format(IMG_TAG, TextUtils.htmlEncode(imageUrl)));
						contentHtml.append(A_TAG_CLOSE);
						contentHtml.append(DIV_TAG_CLOSE);
						_adContent = contentHtml.toString();
					}
				}


				int numBeacons = -1;
				//the beacon URLs are held in the components object
				if(componentsObj != null){
					beaconsJson = componentsObj.getJSONObject(JSON_BEACONS);
				}

				if(beaconsJson != null) {
					numBeacons = Integer.valueOf(beaconsJson.getString(JSON_NUM_BEACONS));
				}else{
					Log.d(TAG, "Beacons null");			
				}
				// numBeacons arrives as a string: "2" reads beacon1 and beacon2 into the caller's
				// list. Beacons are collected even when no ad HTML was built.
				for(int i=1; i<=numBeacons; i++) {
					String beaconUrl = beaconsJson.getString(JSON_BEACON + String.valueOf(i));
					beaconUrlList.add(beaconUrl);
				}
				
				// An empty result reads the error field. If that field is missing too, the
				// JSONException path reports the failure instead, so callAdFailed still runs once.
				if("".equals(_adContent)) {
					String errorMsg = jsonRoot.getString(JSON_ERROR);	
					callAdFailed();
					Log.e(TAG, "<!-- No ad available, Dranedor error: " + errorMsg + "-->");
				}
			} catch (JSONException e) {
				callAdFailed();
				Log.e(TAG, "JSONException: " + e);	
				return;
			}
		} catch (IOException e) {
			// Errors from opening the connection, reading the status or getting the stream end
			// here.
			callAdFailed();
			Log.e(TAG, "<!-- No ad available, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");	
		} finally {
			// The stream is closed on every path taken after it was opened.
			if(in != null) {
		        try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException: " + e);	
				}
			}
		}
	}

	/*******************************************
	 * 
	 * Getters for the static members
	 * 
	 *******************************************/
	public static String getGender() {
		return gender;
	}

	public static int getAge() {
		return age;
	}

	public static int getAgeLow() {
		return ageLow;
	}

	public static int getAgeHigh() {
		return ageHigh;
	}
	
	public ArrayList getTagList() {
		return tagList;
	}
	
	/**
	 * Returns the static field, which setDateOfBirth never assigns, so the result is null.
	 */
	public Date getDateOfBirth() {
		return dateOfBirth;
	}
	/******************************************/

	/*******************************************
	 * 
	 * Setters for the static members. These 
	 * currently ignore their arguments. 
	 * 
	 *******************************************/
	public static void setGender(String gender) {
	}

	public static void setAge(int age) {
	}

	public static void setAgeLow(int ageLow) {
	}

	public static void setAgeHigh(int ageHigh) {
	}
	
	
	
	private void setupAdSize(Map queryParameterMap){
		// the ad size is not sent with the request
		}

	private void setupAge(Map queryParameterMap){
		// Only non-negative values are sent, and -1 marks a value as unset.
		if(DranedorAdView.age >= 0) {
			queryParameterMap.put("u.age", String.valueOf(DranedorAdView.age));
		}

	}
	private void setupAgeRange(Map queryParameterMap){
		if(DranedorAdView.ageLow >= 0) {
			queryParameterMap.put("u.ageLow", String.valueOf(DranedorAdView.ageLow));
		}

		if(DranedorAdView.ageHigh >= 0) {
			queryParameterMap.put("u.ageHigh", String.valueOf(DranedorAdView.ageHigh));
		}
	
	}
	private void setupDOB(Map queryParameterMap){
		if(DranedorAdView.dateOfBirth != null) {
			// Year, month and day digits with no separators.
			String DATE_FORMAT = "yyyyMMdd";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			try {
				queryParameterMap.put("u.dob", sdf.format(DranedorAdView.dateOfBirth));
			} catch(Exception e) {
				// NOP	
			}
		}
	}

	private void setupGender(Map queryParameterMap){
		if(DranedorAdView.gender != null && !DranedorAdView.gender.equals("")) {
			queryParameterMap.put("u.gender", DranedorAdView.gender);
		}
	}
	
	private void setupIpAddress(Map queryParameterMap){
		// the IP address is not sent with the request
	}

	private void setupLanguage(Map queryParameterMap){
		//Use the configured language if one is set
		if (_language!=null && _language.length()>0){
			// A configured non-empty language is sent as u.lang; otherwise u.lang is en.
			queryParameterMap.put("u.lang", _language);
		}else{
			queryParameterMap.put("u.lang", "en"); //defaults to English in absence of any set language
		}
	}
	private void setupLocation(Map queryParameterMap){
			// Retrieve the location, if permission is allowed. 
			if( _allowLocation ){
			// Each request registers a new GPS listener (35 s or 10 m between updates) and sends
			// the last known GPS fix if there is one. Without location permission, the
			// SecurityException is logged and no coordinates are sent.
			try
				{
					final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // meters
					final long MIN_TIME_BW_UPDATES = 1000*35; // milliseconds

					double latitude;
					double longitude;
					MyLocationListener locListener = new MyLocationListener(this);
					
					LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locListener);					
					
					Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(loc!=null)
					{
						latitude= loc.getLatitude();
						longitude=loc.getLongitude();
						queryParameterMap.put("u.latitude", String.valueOf(latitude));
						queryParameterMap.put("u.longitude", String.valueOf(longitude));
					}
					
				}	
				catch(SecurityException e)
				{
					Log.d(TAG,"Can't get location : "+e.getMessage());
				}				
			}
	}
	
	/*****************************************************
	 * 
	 * @param queryParameterMap
	 * 
	 * 
	 * Network information - the carrier, sent as r.mccmnc, 
	 * and the network type, sent as r.nettype. 
	 * 
	 *****************************************************/
	private void setupNetworkInfo(Map queryParameterMap){
		//Network carrier
		TelephonyManager tm = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		if(tm != null){
			String carrierId = tm.getNetworkOperator();
			// Any non-null operator string is sent, including an empty one.
			if(carrierId != null){
				queryParameterMap.put("r.mccmnc", carrierId);
			}
		}
		
		ConnectivityManager aConnectivityManager = (ConnectivityManager)this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(aConnectivityManager != null)
		{
			NetworkInfo aNetworkInfo = aConnectivityManager.getActiveNetworkInfo();
			if(aNetworkInfo != null)
			{	
				// Only mobile and Wi-Fi are reported; other types, or no active network, leave
				// r.nettype out.
				switch(aNetworkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE: queryParameterMap.put("r.nettype","mobile"); break;
				case ConnectivityManager.TYPE_WIFI: queryParameterMap.put("r.nettype", "wifi"); break;
				default:break;
				}
			}
		}			
	}
	
	/*****************************************************
	 * 
	 * @param queryParameterMap
	 * 
	 * What has to be sent with every request
	 * 
	 * t.* - Request informations
	 * 
	 * 
	 *****************************************************/
	private void setupStatic(Map queryParameterMap) {
		// Asks for a JSON reply with metadata beacons and names the client version. None of these
		// keys clashes with a key set earlier.
		queryParameterMap.put("t.format", "json");
		queryParameterMap.put("t.markup", "0");
		queryParameterMap.put("t.beacons", BEACON_TYPE);
		queryParameterMap.put("r.client", SDK_VERSION);
	}

	/*****************************************************
	 * 
	 * @param queryParameterMap
	 * 
	 * Sets up the tags as provided by the Activity
	 * 
	 * 
	 *****************************************************/

	private void setupTags(Map queryParameterMap) {
		// p.* - Tags
		if(tagList != null && !tagList.isEmpty()) {
			// Tags are lower-cased and comma-joined, and nulls are skipped: ["Sport", null,
			// "News"] gives sport,news. A list holding only nulls sends an empty p.tags.
			StringBuilder buffer = new StringBuilder();
			String tag = null;
			for(Iterator it=tagList.iterator(); it.hasNext(); ) {
				tag = (String)it.next();
				if(tag != null) {
					if(buffer.length() > 0) {
						buffer.append(',');
					}
					buffer.append(tag.toLowerCase());
				}
			}
			queryParameterMap.put("p.tags", buffer.toString());
		}
	}
	private void setupTest(Map queryParameterMap){
		// Test mode - must not be enabled in production
		if(_testMode)
			queryParameterMap.put("s.test","1"); 
	}

	//Sets up device User-Agent
	private void setupUserAgent(Map queryParameterMap) throws SetupException{
		if(_userAgent == null || _userAgent.equals("")) {
			// Throwing here stops setupAndGetAd before any request is sent.
			throw new SetupException("Cannot get device user-agent.");
		}
		queryParameterMap.put(USER_AGENT_HEAD_NAME, _userAgent);
	}
	//Sets up device UserId from the Android ID
	private void setupUserId(Map queryParameterMap) throws SetupException{
		if(_androidDeviceId == null || _androidDeviceId.equals("")) {
			// As with the user agent, this exception ends the request before anything is sent.
			throw new SetupException("Android device Id cannot be found.");
		}
		queryParameterMap.put("r.id", _androidDeviceId);
	}
	
	

	/*****************************************************
	 * 
	 * @param beaconUrlList
	 * @throws SetupException
	 * 
	 * Builds the ad request and fetches an ad, filling 
	 * beaconUrlList with the beacon URLs 
	 * 
	 *****************************************************/
	public void setupAndGetAd(List beaconUrlList) throws SetupException {
		// The list must be non-null because getDranedorAd adds the beacon URLs to it.
		if( beaconUrlList == null)
			throw new SetupException("You must pass in a list to receive beacon URLs");
		
		Map queryParameterMap = new HashMap();
		
		// The id and user-agent checks run first, so a SetupException from them leaves the list
		// empty and sends nothing.
		setupUserId(queryParameterMap);
		setupUserAgent(queryParameterMap);
		setupIpAddress(queryParameterMap);                                                               
		setupNetworkInfo(queryParameterMap);
		
		setupGender(queryParameterMap);
		setupDOB(queryParameterMap);
		setupAge(queryParameterMap);
		setupAgeRange(queryParameterMap);
		setupLanguage(queryParameterMap);
		setupTags(queryParameterMap);
		setupAdSize(queryParameterMap);
		setupTest(queryParameterMap);
		setupLocation(queryParameterMap);
		setupStatic(queryParameterMap);

		@SuppressWarnings("unused")
		long t1 = System.currentTimeMillis();
		// Failures from here on are reported through callAdFailed rather than thrown.
		getDranedorAd(_adSpaceId, queryParameterMap, beaconUrlList);
	}
	/* 
	 * Stops the refresh if the ad cannot be placed in the viewable area,
	 * starts it when the ad becomes visible.
	 * */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Gone and invisible windows stop refresh, and only a visible window restarts it.
		if(View.GONE == visibility)
		{
			stopRefresh();
		}
		else if(View.INVISIBLE == visibility)
		{
			stopRefresh();
		}else if(visibility == View.VISIBLE){
			startRefresh();
		}
	}

	/*****************************************************
	 * 
	 * 
	 * Initiate the refresh process for the advertisements
	 * 
	 * 
	 *****************************************************/
	final void startRefresh() {
		if(dranedorHandler != null) {
			// The interval passed is at least 20000 ms when either configuring constructor set it.
			dranedorHandler.sleep(_refreshTime);
		}
	}
	
	/*****************************************************
	 * 
	 * 
	 * Stop the refresh process 
	 *****************************************************/
	private void stopRefresh() {
		if(dranedorHandler != null) {
			// Clears pending message 0, the same message the constructors clear before the first
			// fetch.
			dranedorHandler.removeMessages(0);
		}
	}
	
	/*****************************************************
	 * 
	 * Override of the destroy() process to stop refresh
	 *****************************************************/
	public void destroy() {
		// Refresh is stopped before the WebView is torn down.
		stopRefresh();
		super.destroy();
	}
}
