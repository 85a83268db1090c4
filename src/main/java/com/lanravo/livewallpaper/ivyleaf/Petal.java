/*
 * Models one falling petal sprite. update bounds and damps its vertical speed, then passes an
 * acceleration built from fallSpeed, velocity and drift to the Sprite update. onTouch pushes it
 * away from a nearby touch, and respawn and wrapAround put it back at a screen edge with random
 * speeds and a random frame, all multiplied by scale.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;

import com.lanravo.engine.scene.sprite.Sprite;

public class Petal extends Sprite {

    public Paint paint;
    public Bitmap bitmap;
    public PointF velocity = new PointF(0, 0);
    /**
     * Set by onTouch and added to acceleration on every update, so a touch keeps steering the
     * petal after it ends.
     */
    public PointF drift = new PointF(0, 0);
    public float fallSpeed = 0.01f;
    public float scale = 1.0f;

    @Override
    public void update() {
        // Clamps vertical speed to plus or minus 1.2 times scale, e.g. ±0.6 at scale 0.5, before
        // the 1% damping below.
        if (speed.y <= -1.2f * scale) {
            speed.y = -1.2f * scale;
        }
        if (speed.y >= 1.2f * scale) {
            speed.y = 1.2f * scale;
        }

        acceleration.x = velocity.x * fallSpeed * 0.2f + drift.x;
        acceleration.y = fallSpeed + drift.y;

        speed.y = speed.y * 0.99f;

        super.update();
    }

    double dxForce;
    double dyForce;
    float dx;
    float dy;
    double distSquared;
    float radiusSquared;
    float radius;
    double angle;

    @Override
    public boolean onTouch(float x, float y) {
        dx = x - position.x;
        dy = y - position.y;
        distSquared = (dx * dx) + (dy * dy);
        // The radius follows screen width: at 1600 wide, screenScale is 2, so the radius is 400.
        radius = 200 * ScreenConfig.screenScale;
        radiusSquared = radius * radius;

        if (distSquared < radiusSquared) {
            // The force runs from the touch to the point one radius from the petal toward the
            // touch, so it grows as the touch gets closer. Example: petal at (0,0), touch at
            // (100,0), radius 200 gives dxForce 100, scaled to 1, and speed.x drops by 1, pushing
            // the petal away.
            angle = Math.atan2(dy, dx);
            dxForce = position.x + (Math.cos(angle) * radius) - x;
            dyForce = position.y + (Math.sin(angle) * radius) - y;
            dxForce = dxForce * .01f;
            dyForce = dyForce * .02f;
            // Vertical push is clamped to the range -0.1 to 1.0. drift.y changes only for a
            // positive push, and drift.x for any nonzero push.
            if (dyForce >= 1.0) {
                dyForce = 1.0f;
            }
            if (dyForce <= -.1) {
                dyForce = -.1;
            }
            if (dyForce > 0) {
                drift.y = (float) (dyForce * .01f);
            }
            if (dxForce > 0) {
                drift.x = (float) (dxForce * .002f);
            }
            if (dxForce < 0) {
                drift.x = (float) (dxForce * .002f);
            }

            speed.x -= dxForce;
            speed.y -= dyForce;
        }

        return true;
    }

    public void respawn(int screenWidth, int screenHeight) {
        // Rounding a value in [0, 1) gives 0 or 1 with equal odds, which picks the left or right
        // edge.
        long num = Math.round(Math.random() * 1);
        if (num == 0) {
            float randomFactor = (float) (Math.random() * 1 + .3);
            speed.x = randomFactor * scale;
            randomFactor = (float) (Math.random() * 1 + .1);
            speed.y = randomFactor * scale;
            position.x = -30;
            position.y = (float) (Math.random() * screenHeight - 100);

        } else if (num == 1) {
            float randomFactor = (float) (Math.random() * 1 + .3);
            speed.x = -randomFactor * scale;
            randomFactor = (float) (Math.random() * 1 + .1);
            speed.y = randomFactor * scale;
            position.x = screenWidth + 30;
            position.y = (float) (Math.random() * screenHeight - 100);
        }

        setRotationSpeed((float) (scale * Math.random() * 0.6));
        setFrame((int) (Math.random() * getFrameCount()));
    }

    public void wrapAround(int screenWidth, int screenHeight) {
        // A petal that passes the right edge by width plus 60 re-enters from the left, moving
        // right at 0.6 to 1.6 times scale. The left case mirrors this.
        if (position.x - width - 60 > screenWidth) {
            position.x = -50;
            speed.x = (float) (Math.random() * 1 + 0.6) * scale;
            velocity.x = 0;
            velocity.y = 0;
            setFrame((int) (Math.random() * getFrameCount()));
        } else if (position.x + width + 60 < 0) {
            position.x = screenWidth + 50;
            speed.x = (float) -(Math.random() * 1 + 0.6) * scale;
            velocity.x = 0;
            velocity.y = 0;
            setFrame((int) (Math.random() * getFrameCount()));
        }


        // This is checked separately from the side checks, so a petal below the screen gets a new
        // random x that overrides any wrap just done.
        if (position.y - height - 30 > screenHeight) {

            // Respawn
            position.x = (float) (Math.random() * screenWidth);
            position.y = -30;
            velocity.x = 0;
            velocity.y = 0;
            float randomFactor = (float) (Math.random() * 3 - 1.5);
            speed.x = randomFactor * scale;
            randomFactor = (float) (Math.random() * 1 + .1);
            speed.y = randomFactor * scale;
            setFrame((int) (Math.random() * getFrameCount()));
        }
    }
}
