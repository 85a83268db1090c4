/*
 * Checks sprite motion, frame timing and drawing, using Petal as a concrete sprite. The tests run
 * under Robolectric with native graphics, so bitmaps are really drawn and the clock moves only
 * when advanced by hand. The first test walks frames across the delay and through the last-frame
 * wrap, with looping on and off. The second builds a three-colour sheet, draws chosen frames at a
 * weighted size, with and without a turn, and reads back pixels.
 */
package com.lanravo.engine.scene.sprite;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.lanravo.livewallpaper.ivyleaf.Petal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {

    @Test
    public void updateMovesAndChangesFrameAfterItsDelayLoopingAtTheEnd() {
        Petal petal = new Petal();
        petal.setFrame(30, 256, 32, 32);
        petal.setLooping(true);
        petal.setDelay(50);
        // reset restarts the delay clock from now, so the first update, at the same instant, keeps
        // frame 0.
        petal.reset();
        petal.speed.set(2, 0);

        petal.update();
        // Petal falls with its fallSpeed as acceleration: speed then position.
        assertEquals(2, petal.position.x, 1e-6f);
        assertEquals(0.01f, petal.speed.y, 1e-6f);
        assertEquals(0.01f, petal.position.y, 1e-6f);
        // The cast is needed because frame is package-private in Sprite and Petal is in another
        // package, so the field cannot be reached through a Petal reference.
        assertEquals(0, ((Sprite) petal).frame);

        // Exactly the delay passes, and the >= comparison lets the frame change.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        petal.update();
        assertEquals(1, ((Sprite) petal).frame);

        // 29 is the last of 30 frames. The next change wraps to 0 while looping, and the frame
        // holds at 29 once looping is off.
        petal.setFrame(29);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        petal.update();
        assertEquals(0, ((Sprite) petal).frame);

        petal.setLooping(false);
        petal.setFrame(29);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        petal.update();
        assertEquals(29, ((Sprite) petal).frame);
    }

    @Test
    public void boundsAreWeightedAndDrawShowsTheCurrentFrameOfTheSheet() {
        // Three 32-px frames, two to a row: red, green, then blue on the second row.
        int[] frameColours = {Color.RED, Color.GREEN, Color.BLUE, 0};
        int[] pixels = new int[64 * 64];
        // Pixel i lies at row i / 64 and column i % 64. Each 32 px quarter takes colour index row
        // * 2 + column, so cell 3 stays transparent.
        for (int i = 0; i < pixels.length; i++) pixels[i] = frameColours[(i / 64 / 32) * 2 + i % 64 / 32];
        Bitmap sheet = Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);

        Petal petal = new Petal();
        petal.setFrame(3, 64, 32, 32);
        petal.setSize(32, 32);
        petal.setWeight(2);
        petal.setCenter(16, 16);
        petal.setPosition(10, 20);
        // Size 32 at weight 2 gives a 64 px square starting at (10, 20).
        assertEquals(new Rect(10, 20, 74, 84), petal.getBounds());

        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        petal.setFrame(2);
        Rect bounds = petal.getBounds();
        petal.draw(new Canvas(screen), sheet, null, bounds.left, bounds.top, bounds.width(), bounds.height());
        // Frame 2 is the blue cell at (0, 32) on the sheet, stretched over the bounds. The point
        // (80, 90) lies outside them and stays clear.
        assertEquals(Color.BLUE, screen.getPixel(42, 52));
        assertEquals(Color.BLUE, screen.getPixel(12, 22));
        assertEquals(0, screen.getPixel(80, 90));

        // A quarter turn about the pivot, the middle of the drawn square, covers the same square.
        petal.setSpinning(true);
        // One update turns the sprite 90 degrees about (10 + 16 * 2, 20 + 16 * 2) = (42, 52). The
        // bounds are read again after the update.
        petal.setRotationSpeed(90);
        petal.update();
        petal.setFrame(1);
        bounds = petal.getBounds();
        screen.eraseColor(0);
        petal.draw(new Canvas(screen), sheet, null, bounds.left, bounds.top, bounds.width(), bounds.height());
        // Points just inside opposite corners show that the turned frame still fills the square.
        assertEquals(Color.GREEN, screen.getPixel(bounds.left + 2, bounds.top + 2));
        assertEquals(Color.GREEN, screen.getPixel(bounds.right - 3, bounds.bottom - 3));
    }
}
