/*
 * Runs the IvyLeaf wallpaper engine under Robolectric the way the system would: it binds the
 * service, attaches an engine and reports its surface, then draws frames into bitmaps and sorts
 * their pixels by colour. Preference changes make the engine rebuild its scene on its own thread.
 * The tests therefore wait for the petals array to be replaced, and they draw while holding the
 * surface holder's lock, as the draw thread does. Engine state is read by reflection on private
 * fields. Offsets, surface changes, touches, tilt and visibility reach the engine directly or
 * through its IWallpaperEngine wrapper.
 */
package com.lanravo.livewallpaper.ivyleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IvyLeafTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file whose edits the engine rebuilds on.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("sakurasettings", 0);
    private ShadowSensorManager sensors;
    /**
     * Binder-side engine handle that visibility and pointer events go through. Its mEngine field
     * is the LeafEngine under test.
     */
    private IWallpaperEngine wrapper;
    private IvyLeaf.LeafEngine engine;

    @Before
    public void attach() throws Exception {
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Gives the shadow sensor manager an accelerometer, which tilt looks up as the default
        // sensor.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Robolectric leaves the display's committed state unknown, which the engine reads as off.
        DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        display.committedState = Display.STATE_ON;
        // changeDisplay puts the edited info into the shadow, so later reads of the default
        // display see it on.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, display));
        // What the system's wallpaper manager does: bind the service and attach an engine.
        IvyLeaf service = Robolectric.setupService(IvyLeaf.class);
        // Attached as the system wallpaper on the default display, not as a preview, asking for
        // 320 x 470.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
                new IWallpaperConnection.Stub() {
                    // Keeps the engine handle that attach hands back.
                    public void attachEngine(IWallpaperEngine engine, int displayId) {
                        wrapper = engine;
                    }

                    public void engineShown(IWallpaperEngine engine) {
                    }

                    public ParcelFileDescriptor setWallpaper(String name) {
                        return null;
                    }

                    public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
                    }

                    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
                    }
                }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 320, 470, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Runs the main looper's pending work, which delivers attachEngine so that wrapper and
        // mEngine are set.
        idle();
        engine = ReflectionHelpers.getField(wrapper, "mEngine");
        // The first scene is built on the engine's thread; waiting for petals to leave null avoids
        // reading it half-built.
        awaitRebuild(null);
        // Robolectric makes no surface, so the system's report of one is sent here.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 320, 470);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(engine, name);
    }

    // Changes a preference and waits for the scene that the engine rebuilds on its own thread.
    private void change(String key, Object value) throws InterruptedException {
        // The current petals array marks the scene before the edit, so a new array means the
        // rebuild has run.
        Object old = field("petals");
        // Writes with commit rather than apply, so the change is stored before the wait begins.
        if (value instanceof String) prefs.edit().putString(key, (String) value).commit();
        else prefs.edit().putBoolean(key, (Boolean) value).commit();
        awaitRebuild(old);
    }

    private void awaitRebuild(Object oldPetals) throws InterruptedException {
        // Polls every 10 ms, for about 10 s at most, until the field holds a different array.
        for (int i = 0; i < 1000 && field("petals") == oldPetals; i++) Thread.sleep(10);
        // Taking the holder's lock waits out a rebuild that still holds it before the check.
        synchronized (engine.getSurfaceHolder()) {
            assertNotEquals(oldPetals, field("petals"));
        }
    }

    // Draws frames as the draw thread does, holding the lock that the rebuild takes.
    private Bitmap draw(int frames) {
        // The bitmap matches the engine's on-screen rectangle.
        Rect screen = field("dstRect");
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        synchronized (engine.getSurfaceHolder()) {
            for (int i = 0; i < frames; i++) engine.drawFrame(canvas);
        }
        return bitmap;
    }

    private static boolean near(int pixel, int rgb) {
        // Each channel may differ by up to 8, which allows for small changes from blending and
        // scaling.
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 9 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 9
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 9;
    }

    /**
     * RGB values of the blue and purple theme backgrounds as drawn.
     */
    private static final int BLUE_BACKGROUND = 0x1b3a8c, PURPLE_BACKGROUND = 0x4a1670;

    // Counts [background, blue petal, purple petal, flake] pixels. Petals are drawn part transparent,
    // flakes a translucent white.
    private static int[] census(Bitmap bitmap, int background) {
        int[] counts = new int[4];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y), r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                // The order of the checks matters. Background is tested first. Blue and purple
                // petals both need blue above 200 and differ in whether green or red leads the
                // other by over 50. Flakes are light greys with every channel above 160 and a
                // spread under 45. Other pixels are not counted.
                if (near(p, background)) counts[0]++;
                else if (g - r > 50 && b > 200) counts[1]++;
                else if (r - g > 50 && b > 200) counts[2]++;
                else if (Math.min(r, Math.min(g, b)) > 160 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 45) counts[3]++;
            }
        }
        return counts;
    }

    @Test
    public void framesShowTheThemesBackgroundPetalsAndFlakes() throws Exception {
        Rect screen = field("dstRect");
        Bitmap background = field("background");
        // The background is a square as large as the longer side of the drawn rectangle.
        assertEquals(Math.max(screen.width(), screen.height()), background.getWidth());
        assertEquals(background.getWidth(), background.getHeight());
        // 18 is the default petal total.
        assertEquals(18, ((Petal[]) field("petals")).length);

        int[] counts = census(draw(300), BLUE_BACKGROUND);
        // More than half the screen must still show the background, and blue default petals leave
        // no purple pixels.
        assertTrue(counts[0] > 320 * 470 / 2);
        assertTrue(counts[1] > 0);
        assertEquals(0, counts[2]);
        assertTrue(counts[3] > 0);

        // With seed off, no flake pixels may appear.
        change("seed", false);
        assertEquals(0, census(draw(300), BLUE_BACKGROUND)[3]);
    }

    @Test
    public void aBackgroundAlreadyTheSquaresSizeIsStillDrawn() throws Exception {
        // The placeholder backgrounds are 64 px square, the square that a 48 x 64 display takes.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealWidth(48);
        shadowOf(display).setRealHeight(64);
        change("theme", "Purple");
        // The theme change rebuilds for the 48 x 64 display, and the surface report then sets the
        // drawn size to match.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 48, 64);
        assertTrue(census(draw(1), PURPLE_BACKGROUND)[0] > 48 * 64 / 2);
    }

    @Test
    public void aChangedThemeAndPetalColourAreDrawnAfterTheRebuild() throws Exception {
        change("theme", "Purple");
        change("petal_color", "Purple");
        // The list preference stores the total as a string.
        change("total", "6");
        assertEquals(6, ((Petal[]) field("petals")).length);
        int[] counts = census(draw(300), PURPLE_BACKGROUND);
        assertTrue(counts[0] > 320 * 470 / 2);
        assertEquals(0, counts[1]);
        assertTrue(counts[2] > 0);
    }

    @Test
    public void offsetsMoveTheCropAndNudgeFlakesUnlessParallaxIsOff() throws Exception {
        Rect crop = field("srcRect");
        // Spare is how far the crop can slide: the screen width minus the drawn width. An x offset
        // of 1 puts the crop at the right end, and 0 puts it at the left.
        int spare = ScreenConfig.screenWidth - ((Rect) field("dstRect")).width();
        PointPair flake = ((PointPair[]) field("flakes"))[0];
        float x = flake.position.x;
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        assertEquals(spare, crop.left);
        // Flakes shift 4 px at full offset and return with it, so the nudge follows the offset
        // rather than adding up.
        assertEquals(x + 4, flake.position.x, 0f);
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        assertEquals(0, crop.left);
        assertEquals(x, flake.position.x, 0f);

        // With parallax off, position 1 puts the crop at the right end once the engine is shown,
        // and offsets no longer move it.
        change("parallax_pos", "1");
        change("parallax", false);
        wrapper.setVisibility(true);
        idle();
        assertEquals(spare, crop.left);
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        assertEquals(spare, crop.left);
        // Hiding again stops the draw thread that showing started.
        wrapper.setVisibility(false);
        idle();
    }

    @Test
    public void aTouchPushesNearPetalsAwayAndLeavesFarOnes() throws Exception {
        // Push radius in pixels, scaled with the screen.
        float radius = 200 * ScreenConfig.screenScale;
        Petal[] petals = field("petals");
        Petal near = petals[0], far = petals[1];
        // The touch is 0.8 radius right of near and 1.2 radius above far.
        float touchX = 100 + 0.8f * radius;
        near.position.set(100, 100);
        far.position.set(touchX, 100 + 1.2f * radius);
        near.speed.set(0, 0);
        far.speed.set(0, 0);
        // A down event at (touchX, 100) goes through the wrapper, and idling delivers it to the
        // engine.
        wrapper.dispatchPointer(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, touchX, 100, 0));
        idle();
        // The near petal, left of the touch, is pushed left. The far one, outside the radius,
        // keeps its zero speed.
        assertTrue(near.speed.x < 0);
        assertEquals(0, far.speed.x, 0f);
        assertEquals(0, far.speed.y, 0f);
    }

    /**
     * Sends one accelerometer reading and then draws a frame, after which the petal acceleration
     * is checked.
     */
    private void tilt(float x, float y) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 9.8f}).build());
        draw(1);
    }

    @Test
    public void tiltDrivesThePetalsSidewaysPerRotationUnlessAccelerateIsOff() throws Exception {
        Petal petal = ((Petal[]) field("petals"))[0];
        tilt(-5, 3);
        // In natural rotation the x reading drives sideways acceleration with its sign reversed:
        // -5 gives 5 * fallSpeed * 0.2.
        assertEquals(5 * petal.fallSpeed * 0.2f, petal.acceleration.x, 1e-6f);

        // Turned 90 degrees, with the surface reported as 470 x 320, the y reading of 3 drives it
        // instead.
        shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 470, 320);
        tilt(-5, 3);
        assertEquals(3 * petal.fallSpeed * 0.2f, petal.acceleration.x, 1e-6f);

        change("accelerate", false);
        // The rebuild makes new petals, so the reference is fetched again.
        petal = ((Petal[]) field("petals"))[0];
        tilt(-5, 3);
        assertEquals(0, petal.acceleration.x, 0f);
    }

    @Test
    public void shownRunsTheDrawThreadAndAccelerometerAndHiddenStopsBoth() throws Exception {
        wrapper.setVisibility(true);
        idle();
        Thread thread = field("drawThread");
        assertTrue(thread.isAlive());
        // The engine registers itself as the sensor listener.
        assertTrue(sensors.hasListener(engine));

        wrapper.setVisibility(false);
        idle();
        // Hiding clears the field at once, and the thread ends soon after; join waits up to 5 s.
        assertNull(field("drawThread"));
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(sensors.hasListener(engine));

        Rect crop = field("srcRect");
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
        // While hidden, at offset 0.5, a surface change centres the crop at half the spare width.
        assertEquals((ScreenConfig.screenWidth - ((Rect) field("dstRect")).width()) / 2, crop.left);
    }
}
