/*
 * Static screen state shared across the app.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.util.Log;

public class ScreenConfig {
	public static int screenWidth = 1024;
	public static float screenScale = 0f;
	public static Boolean landscape;
	
	public static void setLandscape(Boolean newLandscape){
		landscape = newLandscape;
		Log.v("ScreenSizeRatio", "Landscape: " + landscape);
	}
	
	public static void setScreenWidth(int newWidth){
		// Scale is relative to a width of 800, so 1600 gives 2.0. It stays 0 until this is first
		// called.
		screenScale = newWidth / 800.0f;
		screenWidth = newWidth;
	}
}
