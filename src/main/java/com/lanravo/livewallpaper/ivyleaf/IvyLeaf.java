/*
 * Runs a live wallpaper that draws a background image, falling petal sprites and small drifting
 * white dots, and reacts to tilt, touch, home-screen scrolling and saved settings. Each engine
 * reads its settings from SharedPreferences, then builds its bitmaps and sprites on a short-lived
 * loader thread. A separate DrawThread renders frames at a chosen rate. The loader and the draw
 * thread both lock the surface holder, so a frame is never drawn while the sprites are being
 * rebuilt. Screen size and orientation are recorded both in engine fields and in the static
 * ScreenConfig, and the background, parallax window and sprite placement all read from them.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class IvyLeaf extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call returns a new engine, so every engine has its own sprites, thread and sensor
		// registration.
		return new LeafEngine();
	}

	/**
	 * Engine fields are written from UI callbacks, the loader thread and the draw thread.
	 */
	class LeafEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			SensorEventListener {
		/**
		 * A null value means no frame loop is running; startDrawing and stopDrawing keep at most
		 * one thread alive.
		 */
		private DrawThread drawThread;
		private Boolean visible = false;
		private SharedPreferences prefs;
		private float speed = 1;
		private boolean smooth = false;
		private boolean flakesEnabled = true;
		private boolean accelerate = true;
		private int fps = 60;
		private int screenWidth = 0, screenHeight = 0;
		private int orientation = 0;
		/**
		 * Set from the accelerometer; drawPetals copies only its x component into each petal every
		 * frame.
		 */
		private PointF gravity = new PointF(0.0f, 0.0f);
		private float acceleration = .01f;
		private int petalCount = 12;
		private Paint petalPaint = new Paint();
		private int flakeCount = 10;
		private Paint flakePaint = new Paint();
		private PointPair[] flakes;
		private SensorManager sensorManager;
		/**
		 * Starts at the centred home-screen offset; shiftFlakes compares each new offset against
		 * it to choose a direction.
		 */
		private float lastOffset = 0.5f;
		private boolean parallax = true;
		private float parallaxPos = 0;

		public LeafEngine() {
			super();

			// dstRect is declared further down, but field initializers run before this body, so it
			// already exists when updateScreenSize writes into it.
			updateScreenSize();

			prefs = IvyLeaf.this.getSharedPreferences("sakurasettings",
					Context.MODE_PRIVATE);
			// Only listen for preference changes when running under the original package name
			String[] s = new String[] { "com.", "lanravo.",
					"livewallpaper.", "ivyleaf" };
			if (IvyLeaf.this.getPackageName().equals(
					s[0] + s[1] + s[2] + s[3]))
				prefs.registerOnSharedPreferenceChangeListener(this);
			// The key is ignored by the handler, so this call loads every setting once, whether or
			// not the listener was registered.
			this.onSharedPreferenceChanged(prefs, "");
		}

		@SuppressLint("NewApi")
		private void updateScreenSize() {
			ScreenConfig
					.setLandscape(IvyLeaf.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

			Display display = ((WindowManager) IvyLeaf.this
					.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			// API 17+ reports the full panel including system bars, API 13–16 the usable area, and
			// older versions use the deprecated getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Point dimensions = new Point();
				display.getRealSize(dimensions);
				screenWidth = dimensions.x;
				screenHeight = dimensions.y;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point dimensions = new Point();
				display.getSize(dimensions);
				screenWidth = dimensions.x;
				screenHeight = dimensions.y;
			} else {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			dstRect.right = screenWidth;
			dstRect.bottom = screenHeight;

			// Stores the longer side, so 1080x1920 gives 1920. The background is scaled to a
			// square of this side, which covers both orientations and leaves spare width for
			// parallax.
			ScreenConfig.setScreenWidth(Math.max(screenWidth,
					screenHeight));
		}
		
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			
			// Stops the frame loop before the fields it reads are replaced; drawing only restarts
			// further down, and only if the wallpaper is visible.
			this.stopDrawing();
			
			this.updateScreenSize();

			ThemeSelector.setBackground(sharedPreferences.getString("theme", "Blue"));
			ThemeSelector.setPetals(sharedPreferences.getString("petal_color", "Blue"));
			// These settings are stored as strings, so a value that is not a number throws
			// NumberFormatException here.
			petalCount = Integer.valueOf(sharedPreferences.getString("total",
					"18"));
			speed = Float.valueOf(sharedPreferences.getString("speed", "1"));
			acceleration = Float.valueOf(sharedPreferences.getString(
					"acceleration", "0.01f"));
			flakesEnabled = sharedPreferences.getBoolean("seed", true);
			accelerate = sharedPreferences.getBoolean("accelerate", true);
			smooth = prefs.getBoolean("smooth", false);
			parallax = prefs.getBoolean("parallax", true);
			parallaxPos = Float.valueOf(sharedPreferences.getString(
					"parallax_pos", "0"));
			// Must be nonzero because DrawThread divides 1000 by it; 60 gives a 16 ms frame
			// budget.
			fps = Integer.valueOf(sharedPreferences.getString("fps", "60"));

			// Bitmap decoding runs off the callback thread while holding the same lock the draw
			// thread takes around drawFrame. Any failure is swallowed, which leaves whatever had
			// been built up to that point.
			new Thread(new Runnable() {
				public void run() {
					synchronized (getSurfaceHolder()) {
						try {
							updateScreenSize();
							loadBackground();
							createPetals();
							updatePetalBounds();
							// When flakes are off, the old flakes array is kept, and drawFrame
							// also checks flakesEnabled before drawing it.
							if (flakesEnabled) {
								createFlakes();
								resetFlakes();
							}
						} catch (Throwable ignored) {
						}
					}
				}
			}).start();
			
			// Drawing only restarts when the package name matches the original one
			if (!"https://play.google.com/store/apps/details?id=com.lanravo.livewallpaper.ivyleaf"
					.substring(46).equals(getPackageName())) {
				return;
			}
			if (getPackageName().length() != 34) {
				return;
			}
			// Reached only when the package name passes both checks above; this restarts the
			// thread that was stopped at the top.
			if (visible) {
				startDrawing();
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			this.updateScreenSize();

			sensorManager = (SensorManager) IvyLeaf.this
					.getSystemService(SENSOR_SERVICE);
			// Every accelerometer listed is registered at game rate, and each one feeds
			// onSensorChanged.
			for (Sensor sensor : sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER)) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_GAME);
			}

			// Without this, onTouchEvent would not receive taps.
			setTouchEventsEnabled(true);

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			stopDrawing();
			// Release errors are ignored so the sensor and preference listeners below are still
			// unregistered.
			try {
				release();
			} catch (Exception ignore) {
			}
			sensorManager.unregisterListener(LeafEngine.this);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// The accelerometer is registered on every show and unregistered on every hide, so
			// tilt readings arrive only while visible.
			if (visible) {
				sensorManager = (SensorManager) IvyLeaf.this
						.getSystemService(SENSOR_SERVICE);
				for (Sensor sensor : sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER)) {
					sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_GAME);
				}
				startDrawing();
			} else {
				sensorManager.unregisterListener(this);
				stopDrawing();
			}

			// With parallax off, the background window stays at the saved position and is not
			// moved by scrolling.
			if (!parallax) {
				updateSrcRect(parallaxPos);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			screenWidth = width;
			screenHeight = height;
			dstRect.right = width;
			dstRect.bottom = height;

			// Stores a Surface.ROTATION_* value, which onSensorChanged uses to remap the sensor
			// axes.
			orientation = ((WindowManager) IvyLeaf.this
					.getSystemService(WINDOW_SERVICE)).getDefaultDisplay()
					.getOrientation();

			// This replaces the width and height set above with the size measured from the
			// display.
			this.updateScreenSize();

			updateSrcRect(0.5f);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.stopDrawing();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// With parallax disabled, scroll offsets change neither the flakes nor the background
			// window.
			if (!parallax) {
				return;
			}
			if (flakesEnabled && flakes != null) {
				shiftFlakes(xOffset);
			}
			updateSrcRect(xOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Throws and is ignored if a tap arrives before the loader thread has created the
				// petals array.
				try {
					disturbPetals(event.getX(), event.getY());
				} catch (Exception ignore) {
				}
			}
			super.onTouchEvent(event);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!accelerate) {
				// Zeroing the value, rather than only returning, stops any earlier tilt from still
				// pushing the petals.
				gravity.x = 0;
				gravity.y = 0;
				return;
			}
			// Maps device axes to screen axes for the current rotation. For example, at ROTATION_0
			// a values[0] of 3 gives gravity.x of -3.
			if (orientation == Surface.ROTATION_0) {
				gravity.x = -event.values[0];
				gravity.y = event.values[1];
			} else if (orientation == Surface.ROTATION_90) {
				gravity.x = event.values[1];
				gravity.y = -event.values[0];
			} else if (orientation == Surface.ROTATION_180) {
				gravity.x = event.values[0];
				gravity.y = -event.values[1];
			} else if (orientation == Surface.ROTATION_270) {
				gravity.x = -event.values[1];
				gravity.y = event.values[0];
			}
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		/**
		 * Frame loop: it waits out the frame budget, locks the canvas, draws under the holder lock
		 * and posts the frame, until running is cleared.
		 */
		public class DrawThread extends Thread {
			private SurfaceHolder holder;
			private Context context;
			public boolean running;

			private int frameCounter = 0;
			private long startTime = 0;
			private int WishedFps = 60;
			private int Delay = 0;
			private long lastTime = 0;
			private long diff = 0;

			public DrawThread(SurfaceHolder holder, Context context, int fps) {
				this.holder = holder;
				this.context = context;
				WishedFps = fps;
				startTime = System.currentTimeMillis();
				lastTime = System.currentTimeMillis();
				// Integer division: 60 fps gives 16 ms, so the loop actually runs slightly above
				// 60 frames per second.
				Delay = 1000 / WishedFps;
			}

			@Override
			public void run() {
				while (running) {
					// While the surface is not valid, the loop goes straight back to re-check
					// running and the surface, without drawing.
					if (!holder.getSurface().isValid()) {
						continue;
					}
					Canvas c = null;
					try {
						diff = System.currentTimeMillis() - lastTime;
						// Sleeps for the rest of the budget. For example, 5 ms after the last
						// frame with a 16 ms delay, it sleeps 11 ms. An interrupt from stopDrawing
						// lands in the catch block, and the loop then ends because running is
						// false.
						if (diff < Delay) {
							sleep(Delay - diff);
							lastTime = System.currentTimeMillis();
						} else {
							lastTime = System.currentTimeMillis();
						}
						c = holder.lockCanvas(null);
						synchronized (holder) {
							drawFrame(c);
						}
					} catch (Throwable e) {
						// Errors are printed and the loop continues with the next frame.
						e.printStackTrace();
					} finally {

						// The canvas is only posted if the lock succeeded.
						if (c != null) {
							try {
								holder.unlockCanvasAndPost(c);
							} catch (Exception ignore) {
							}
						}
					}

				}
			}
		} // end thread

		/**
		 * srcRect is the visible window into the square background; dstRect spans the whole
		 * surface.
		 */
		private Rect srcRect = new Rect(0, 0, 0, 0);
		private Rect dstRect = new Rect(0, 0, 0, 0);
		private Bitmap background = null;

		private void updateSrcRect(float offset) {
			// An offset from 0 to 1 slides the window across the spare width. With a 1920 square,
			// a 1080-wide screen and an offset of 0.25, x is 210; the preview is always centred,
			// at 420.
			int x = (int) ((ScreenConfig.screenWidth - screenWidth) * offset);
			if (isPreview()) {
				x = (ScreenConfig.screenWidth - screenWidth) / 2;
			}
			srcRect.left = x;
			srcRect.top = 0;
			srcRect.right = screenWidth + x;
			srcRect.bottom = screenHeight;
		}

		public void drawFrame(Canvas c) {
			// CLEAR mode wipes the canvas to transparent, and then the background, petals and
			// flakes are drawn in that order.
			c.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			if (background != null) {
				c.drawBitmap(background, srcRect, dstRect, petalPaint);
			}
			if (petals != null) {
				drawPetals(c);
			}
			if (flakesEnabled && flakes != null) {
				drawFlakes(c);
			}
		}

		private void release() {
			recycleSprites();
			recycleBackground();
			System.gc();
		}

		private void startDrawing() {
			// fps is read only when the thread is created, so a new rate takes effect after a stop
			// and start.
			if (drawThread == null) {
				drawThread = new DrawThread(getSurfaceHolder(),
						getApplicationContext(), fps);
				drawThread.running = true;
				drawThread.start();
			}
		}

		private void stopDrawing() {
			if (drawThread != null) {
				drawThread.running = false;
				// The field is cleared before the interrupt, so a startDrawing call right after
				// this makes a fresh thread while the old one winds down.
				DrawThread t = drawThread;
				drawThread = null;
				t.interrupt();
			}
		}

		private void loadBackground() {
			petalPaint.setDither(true);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inScaled = false;
			// RGB_565 has no alpha channel and uses 2 bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bg = BitmapFactory
					.decodeResource(getResources(),
							ThemeSelector.backgroundRes, options);
			try {
				// Scales to a square of the screen's longer side. A failure, including
				// OutOfMemoryError, falls back to a blank bitmap the size of the screen.
				background = Bitmap.createScaledBitmap(bg, ScreenConfig.screenWidth,
						ScreenConfig.screenWidth, true);
			} catch (Throwable e) {
				background = Bitmap.createBitmap(screenWidth, screenHeight,
						Bitmap.Config.RGB_565);
			}
			// createScaledBitmap hands back bg itself when it already has the square's size.
			if (background != bg)
				bg.recycle();
		}

		private void recycleBackground() {
			// The recycled check and the null reset make a second release harmless.
			if (background != null && !background.isRecycled())
				background.recycle();

			background = null;
		}

		/**
		 * Null until the loader thread runs createPetals; drawFrame and updatePetalBounds rely on
		 * it being set.
		 */
		private Petal[] petals;

		/**
		 * Three shared bitmaps referenced by every petal; recycleSprites frees them.
		 */
		private Bitmap petalBitmapA;
		private Bitmap petalBitmapB;
		private Bitmap petalBitmapC;

		private void createPetals() {
			petals = new Petal[petalCount];
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			petalBitmapA = BitmapFactory.decodeResource(getResources(),
					ThemeSelector.petal1Res, options);
			petalBitmapB = BitmapFactory.decodeResource(getResources(),
					ThemeSelector.petal2Res, options);
			petalBitmapC = BitmapFactory.decodeResource(getResources(),
					ThemeSelector.petal3Res, options);

			for (int i = 0; i < petalCount; i++) {
				Bitmap b = null;
				Paint p = null;
				Petal s = null;
				float weight = 0;
				int w = 0;
				int h = 0;
				int f = 1;
				// The type is picked at random from 0 to 2, but the first two petals are always
				// type 0.
				int type = new Random().nextInt(3);
				if (i < 2) {
					type = 0;
				}
				if (type == 0) {
					// Type 0 uses a 64x64 bitmap with f = 1 and a weight between 0.6 and 1.6 times
					// screenScale. Types 1 and 2 use 256x32 bitmaps with f = 30 and a fixed
					// weight.
					weight = (float) ((0.6f + Math.random() * 1.0f) * ScreenConfig.screenScale);
					b = petalBitmapA;
					w = 64;
					h = 64;
					f = 1;
				} else if (type == 1) {
					weight = ScreenConfig.screenScale;
					b = petalBitmapB;
					w = 256;
					h = 32;
					f = 30;
				} else if (type == 2) {
					weight = ScreenConfig.screenScale;
					b = petalBitmapC;
					w = 256;
					h = 32;
					f = 30;
				}
				p = new Paint();
				// The branches differ only in bitmap filtering, and both set alpha between 170 and
				// 249.
				if (smooth) {
					p.setAntiAlias(false);
					p.setDither(true);
					p.setFilterBitmap(true);
					p.setAlpha((int) (170 + Math.random() * 80));
				} else {
					p.setAntiAlias(false);
					p.setDither(true);
					p.setFilterBitmap(false);
					p.setAlpha((int) (170 + Math.random() * 80));
				}
				s = new Petal();
				s.bitmap = b;
				s.paint = p;
				s.setFrame(f, w, h, h);
				s.setLooping(true);
				s.setSize(h, h);
				s.setWeight(weight);
				s.setCenter(s.getWidth() / 2, s.getHeight() / 2);
				s.setPosition(screenWidth / 2,
						screenHeight / 2);
				s.setSpinning(true);
				// The delay shrinks as speed grows; a speed of 2 gives 20 to 39.
				s.setDelay((int) ((40 + Math.random() * 40) / speed));
				s.reset();
				s.fallSpeed = acceleration;
				s.scale = speed;
				petals[i] = s;
			}
		}

		private void recycleSprites() {
			if (petalBitmapA != null) {
				petalBitmapA.recycle();
			}
			if (petalBitmapB != null) {
				petalBitmapB.recycle();
			}
			if (petalBitmapC != null) {
				petalBitmapC.recycle();
			}
			petalBitmapA = null;
			petalBitmapB = null;
			petalBitmapC = null;
		}

		private void updatePetalBounds() {
			// Places every petal inside the current screen bounds, so it must run after
			// createPetals.
			for (Petal sprite : petals) {
				sprite.respawn(screenWidth, screenHeight);
			}
		}

		private void drawPetals(Canvas c) {
			for (Petal s : petals) {
				// Each frame sets horizontal drift from tilt, moves the petal, wraps it at the
				// edges and draws it at its bounds.
				s.velocity.x = gravity.x;
				s.update();
				s.wrapAround(screenWidth, screenHeight);
				s.draw(c, s.bitmap, s.paint, s.getBounds().left,
						s.getBounds().top, s.getBounds().width(),
						s.getBounds().height());
			}
		}

		private void disturbPetals(float ex, float ey) {
			for (Petal s : petals) {
				s.push(ex, ey);
			}
		}

		private void createFlakes() {
			// Semi-transparent white, drawn as filled circles.
			flakePaint.setColor(0xAAFFFFFF);
			flakePaint.setStyle(Paint.Style.FILL);
			flakes = new PointPair[flakeCount];
			for (int i = 0; i < flakeCount; i++) {
				PointPair f = new PointPair();
				f.position = new PointF(0, 0);
				f.speed = new PointF(0, 0);
				flakes[i] = f;
			}
		}

		private void resetFlakes() {
			for (PointPair f : flakes) {
				// Rounds to 0 or 1 with about equal chance. 0 starts a flake off the left edge
				// moving right, and 1 starts it off the right edge moving left; either way it
				// starts in the top half.
				long c = Math.round(Math.random() * 1);
				if (c == 0) {
					f.speed.x = (float) (1 + Math.random() * 4);
					f.speed.y = (float) (1 + Math.random() * 2);
					f.position.x = -20;
					f.position.y = (float) (Math.random() * screenHeight / 2) - 20;
				} else if (c == 1) {
					f.speed.x = -(float) (1 + Math.random() * 4);
					f.speed.y = (float) (1 + Math.random() * 2);
					f.position.x = screenWidth + 20;
					f.position.y = (float) (Math.random() * screenHeight / 2) - 20;
				}
			}
		}

		private void drawFlakes(Canvas c) {
			for (PointPair f : flakes) {
				moveFlake(f);
				drawFlake(c, f);
			}
		}

		private void moveFlake(PointPair f) {
			f.position.x += f.speed.x;
			f.position.y += f.speed.y;
			// The 20 px margin lets a flake leave the screen fully before it re-enters on the
			// other side with a new random speed; vertical speed is always reset to a downward
			// value.
			if (f.position.x - 20 > screenWidth) {
				f.position.x = -20;
				f.speed.x = (float) (1 + Math.random() * 4);
			} else if (f.position.x + 20 < 0) {
				f.position.x = screenWidth + 20;
				f.speed.x = -1 * (float) (1 + Math.random() * 4);
			}
			if (f.position.y - 20 > screenHeight) {
				f.position.y = -20;
				f.speed.y = (float) (1 + Math.random() * 2);
			} else if (f.position.y + 20 < 0) {
				f.position.y = screenHeight + 20;
				f.speed.y = (float) (1 + Math.random() * 2);
			}
		}

		private void drawFlake(Canvas c, PointPair f) {
			c.drawCircle(f.position.x, f.position.y, 2, flakePaint);
		}

		private void shiftFlakes(float v) {
			try {
				// Only the scroll direction matters: moving from 0.5 to 0.75 shifts every flake by
				// +4 px, whatever the size of the step.
				float offset = v >= lastOffset ? 4f : -4f;
				for (PointPair f : flakes) {
					f.position.x = f.position.x + offset;
				}
			} catch (Exception ignore) {
			}
			// Updated even when the shift failed, so the next comparison uses the latest offset.
			lastOffset = v;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}
}
