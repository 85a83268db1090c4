/*
 * Moves a sprite by its speed and acceleration, spins it, steps it through the cells of a sprite
 * sheet, and draws the current cell turned about a pivot. update is the per-tick step: it changes
 * motion and turn, and it moves to the next frame once delay milliseconds of uptime have passed.
 * getBounds and draw share the weight. The bounds are the size times the weight, and the pivot is
 * scaled the same way, but draw fills whatever rectangle it is given, so callers pass the bounds
 * to keep the two in step. The four-argument setFrame must run before draw; until then frameWidth
 * and frameHeight are 0 and the source cell is empty.
 */
package com.lanravo.engine.scene.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;

/**
 * A moving, turning sprite whose image is one frame of a sheet. Frames are frameWidth x frameHeight
 * cells laid out left to right in rows as wide as the sheet. position is the top left corner and
 * width and height the size before the weight scales it.
 */
public class Sprite {

    public PointF position = new PointF(0, 0);
    public PointF speed = new PointF(0, 0);
    public PointF acceleration = new PointF(0, 0);
    public int width;
    public int height;

    /**
     * Scale factor for width, height and the pivot; 1 leaves them as set.
     */
    private float weight = 1.0f;
    private PointF center = new PointF(0, 0);
    /**
     * Degrees; the remainder in update keeps it between -360 and 360.
     */
    private float rotation = 0;
    private float rotationSpeed = 0;
    private boolean spinning = false;

    /**
     * Index of the shown cell, counted left to right and then row by row.
     */
    int frame = 0;
    private int frameCount = 1;
    /**
     * Cells per sheet row. It stays 1 until setFrame gives the sheet width, so until then frame n
     * maps to row n.
     */
    private int columns = 1;
    private int frameWidth;
    private int frameHeight;
    private int delay = 0;
    private boolean looping = false;
    /**
     * Time of the last frame change. It is set at construction, so the first delay counts from
     * when the sprite is made.
     */
    private long lastFrameTime = SystemClock.uptimeMillis();

    // Reused on every frame, which asks for the bounds and draws each sprite.
    private final Rect bounds = new Rect();
    private final Rect source = new Rect();
    private final Rect target = new Rect();

    /**
     * Speed takes the acceleration before position takes the speed. A sprite at rest with
     * acceleration a is at a after one update and at 3a after two.
     */
    public void update() {
        speed.x += acceleration.x;
        speed.y += acceleration.y;
        position.x += speed.x;
        position.y += speed.y;

        if (spinning) {
            rotation = (rotation + rotationSpeed) % 360;
        }

        // Only elapsed uptime moves frames on, however often update runs. lastFrameTime becomes
        // now rather than growing by delay, so time beyond the delay is dropped: with delay 50, a
        // change at 70 ms makes the next one due at 120 ms. A delay of 0 changes the frame on
        // every update.
        long now = SystemClock.uptimeMillis();
        if (now - lastFrameTime >= delay) {
            lastFrameTime = now;
            if (frame + 1 < frameCount) {
                frame++;
            } else if (looping) {
                frame = 0;
            }
        }
    }

    /**
     * Cuts the sheet into frameCount frames of frameWidth x frameHeight, sheetWidth / frameWidth to
     * a row, and starts at the first.
     */
    public void setFrame(int frameCount, int sheetWidth, int frameWidth, int frameHeight) {
        this.frameCount = frameCount;
        // Integer division: a 256 px sheet of 32 px frames gives 8 columns, so frame 29 is column
        // 5 of row 3. A frameWidth of 0 throws ArithmeticException.
        this.columns = sheetWidth / frameWidth;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frame = 0;
    }

    /**
     * Takes the index as given. update moves on from it and wraps or holds once frame + 1 reaches
     * frameCount.
     */
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** The pivot, in the sprite's own size before weighting. */
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
    }

    public void setSpinning(boolean spinning) {
        this.spinning = spinning;
    }

    public void setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
    }

    /** Milliseconds that each frame stays. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Back to the first frame, unturned and at rest, with the frame delay starting now. */
    public void reset() {
        // Position, spinning, rotation speed and the sheet layout keep their values.
        frame = 0;
        rotation = 0;
        speed.set(0, 0);
        acceleration.set(0, 0);
        lastFrameTime = SystemClock.uptimeMillis();
    }

    /** The rectangle the sprite covers now, its size scaled by the weight. */
    public Rect getBounds() {
        // Truncates toward zero: position (10.7, 20.2) with size 32 and weight 2 gives (10, 20,
        // 74, 84). The same Rect comes back on every call, so a caller that keeps it must copy it
        // before the next call.
        int left = (int) position.x;
        int top = (int) position.y;
        bounds.set(left, top, left + (int) (width * weight), top + (int) (height * weight));
        return bounds;
    }

    /** Draws the current frame into the given rectangle, turned about the pivot. */
    public void draw(Canvas canvas, Bitmap bitmap, Paint paint, int left, int top, int width, int height) {
        // Cell origin on the sheet: with 2 columns of 32 px, frame 2 starts at (0, 32).
        int x = (frame % columns) * frameWidth;
        int y = (frame / columns) * frameHeight;
        canvas.save();
        // The pivot comes from the given left and top, not from position, and is scaled by the
        // weight: pivot (16, 16) at weight 2 turns about (left + 32, top + 32). save and restore
        // keep the turn off later drawing on the canvas.
        canvas.rotate(rotation, left + center.x * weight, top + center.y * weight);
        source.set(x, y, x + frameWidth, y + frameHeight);
        target.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, source, target, paint);
        canvas.restore();
    }

    /** Hands a touch at (x, y) to onTouch. */
    public boolean push(float x, float y) {
        return onTouch(x, y);
    }

    /** Reacts to a touch; a plain sprite does not. */
    public boolean onTouch(float x, float y) {
        return false;
    }
}
