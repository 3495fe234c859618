package com.meltevel.applocklite.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the front camera, then with the back one, into AppConstants.noMediaDir, after
 * a refused unlock attempt. Runs on a thread with a Looper, which receives the camera callbacks.
 */
public class ActivityState {
	// false while a capture is under way
	public static boolean cameraReady = true;

	public interface CameraCallback {
		void onCaptured();
	}

	private final String frontFilename;
	private final String backFilename;
	private CameraCallback callback;

	public ActivityState(Context context, String frontFilename, String backFilename) {
		this.frontFilename = frontFilename;
		this.backFilename = backFilename;
	}

	public void setCallback(CameraCallback callback) {
		this.callback = callback;
	}

	public void start() {
		cameraReady = false;
		capture(Camera.CameraInfo.CAMERA_FACING_FRONT, frontFilename, new Runnable() {
			public void run() {
				capture(Camera.CameraInfo.CAMERA_FACING_BACK, backFilename, new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onCaptured();
						}
					}
				});
			}
		});
	}

	// a device without a camera of that facing goes straight on to next
	private void capture(int facing, final String filename, final Runnable next) {
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
			}
		}
		if (cameraId == -1) {
			next.run();
			return;
		}
		final Camera camera;
		try {
			camera = Camera.open(cameraId);
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			next.run();
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera c) {
				try {
					FileOutputStream out = new FileOutputStream(new File(AppConstants.noMediaDir, filename + ".jpg"));
					out.write(data);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.release();
				next.run();
			}
		});
	}
}
