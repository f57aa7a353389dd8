/*
 * Runs an OpenGL live wallpaper whose engine ties a renderer and a controller together and passes
 * platform events on to the controller. The engine builds both, picks the colour depth from the
 * controller's setting, and renders only on request. Once created it listens for the widget's
 * command broadcast and for setting notifications, then unregisters both on destroy before
 * releasing the controller and renderer. Static helpers classify files as images or folders by
 * extension and sort them by name.
 */
package com.belnebex.wpchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.Locale;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class WpChangerLiveWallpaper extends GLWallpaperService {
	private static final String TAG = "wpc-live-wp"; //$NON-NLS-1$
	private static final boolean DEBUG = false;

	/**
	 * Matching ignores case, so "Photo.JPG" lowercases to "photo.jpg" and is accepted; the US
	 * locale keeps lowercasing independent of the device language.
	 */
	public static boolean isImageFile(File file) {
		String lName = file.getName().toLowerCase(Locale.US);
		for(String extension : IMAGE_FILE_EXTENSIONS) {
			if(lName.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public static final String[] IMAGE_FILE_EXTENSIONS = {
		".jpg", ".jpeg", ".png", ".gif", ".bmp"
	};

	/**
	 * String.compareTo is case-sensitive, so uppercase names sort first: "B.png" comes before
	 * "a.png".
	 */
	public static final Comparator<File> NAME_COMPARATOR
		= new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return object1.getName().compareTo(object2.getName());
			}
		};

	/**
	 * Lets directories through alongside images, unlike IMAGE_FILE_FILTER below, which keeps only
	 * image files.
	 */
	public static final FileFilter IMAGE_OR_DIR_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory() || isImageFile(pathname);
		}
	};

	public static final FileFilter IMAGE_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return isImageFile(pathname);
		}
	};

	public WpChangerLiveWallpaper() {
	}

	/**
	 * Passes every broadcast it receives to the controller it was built with; the engine registers
	 * it for the widget's command action.
	 */
	public static class WpChangerCommandReceiver extends BroadcastReceiver {

		private final WpChangerController mController;

		public WpChangerCommandReceiver(WpChangerController controller) {
			super();
			mController = controller;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mController.onChangeCommandReceived(intent);
		}
	}

	class WpChangerEngine extends GLEngine {
		/**
		 * Only double taps are acted on; onTouchEvent feeds every raw touch event to this
		 * detector.
		 */
		private final GestureDetector mGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return WpChangerEngine.this.onDoubleTap(e);
			}
		});

		private WpChangerRenderer mRenderer;
		private WpChangerController mController;
		private WpChangerCommandReceiver mReceiver;
		private CommandNotify.Receiver mSettingNotifyReceiver;

		/**
		 * Order matters: the controller is built around the renderer, the renderer then gets the
		 * controller back, and the EGL config chooser is set before setRenderer, choosing between
		 * the boolean chooser without depth and an 8-8-8 RGB config with no alpha, depth or
		 * stencil.
		 */
		public WpChangerEngine() {
			super();
			mRenderer = new WpChangerRenderer();
			mController = new WpChangerController(this, getApplicationContext(), mRenderer);
			mRenderer.setController(mController);

			if(mController.getSetting().use16BitColor) {
				setEGLConfigChooser(false);
			} else {
				setEGLConfigChooser(8, 8, 8, 0, 0, 0);
			}
			setRenderer(mRenderer);
			// render only when requested
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Without this, onTouchEvent is not called and double taps are never detected.
			setTouchEventsEnabled(true);

			//コマンド受信の設定
			mReceiver = new WpChangerCommandReceiver(mController);
			// Same action string the widget's PendingIntent broadcasts, so widget taps reach the
			// controller.
			IntentFilter filter = new IntentFilter("com.belnebex.wpchanger.SendCommand");
			registerReceiver(mReceiver, filter);

			mSettingNotifyReceiver = new CommandNotify.Receiver(WpChangerLiveWallpaper.this);
			mSettingNotifyReceiver.registerReceiver(WpChangerLiveWallpaper.this, new CommandNotify.CommandListener() {
				@Override
				public void onCommandReceived(int seq) {
					// Guards against a notification arriving after onDestroy has set the
					// controller to null.
					if(mController != null) {
						mController.onSettingChangeCommandReceived(seq);
					}
				}
			});
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			mController.onSurfaceDestroyed(surfaceHolder);
			super.onSurfaceDestroyed(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Both receivers are unregistered before the controller is released, pairing with the
			// registrations in onCreate.
			unregisterReceiver(mReceiver);
			mReceiver = null;

			mSettingNotifyReceiver.unregisterReceiver(WpChangerLiveWallpaper.this);
			mSettingNotifyReceiver = null;

			mController.onDestroy();
			mController = null;
			if(mRenderer != null) {
				mRenderer.release();
			}
			mRenderer = null;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep,  yOffsetStep, xPixelOffset, yPixelOffset);
			// Only the horizontal offset reaches the controller; the vertical offsets and the
			// steps are dropped.
			mController.onOffsetsChanged(xOffset);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if(mController != null) {
				mController.onVisibilityChanged(visible);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
		}

		private boolean onDoubleTap(MotionEvent e) {
			// Returns false, leaving the tap unconsumed, when the controller is already gone or
			// declines it.
			return mController != null && mController.onDoubleTap(e);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);
			// Because rendering happens only on request, a redraw must be requested after a size
			// or format change.
			requestRender();
		}
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new WpChangerEngine();
	}
}
