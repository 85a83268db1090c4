/*
 * Holder pairing a position point with a speed vector.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.graphics.PointF;

public class PointPair {
    public PointF position;
    public PointF speed;
}
