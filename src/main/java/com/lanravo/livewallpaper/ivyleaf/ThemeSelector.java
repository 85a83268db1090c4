/*
 * Maps a theme name string to drawable resource IDs kept in static fields for other code to read.
 */
package com.lanravo.livewallpaper.ivyleaf;

public class ThemeSelector {
    public static int petal1Res;
    public static int petal2Res;
    public static int petal3Res;
    public static int backgroundRes;
    public static int reserveB;
    public static int reserveC;

    public static void setPetals(String petalsStr) {
        // Only the exact, case-sensitive "Purple" picks the second petal set. Any other string
        // falls back to the first set, and null throws a NullPointerException.
        if (petalsStr.equals("Purple")) {
            petal1Res = R.drawable.petal1_2;
            petal2Res = R.drawable.petal2_2;
            petal3Res = R.drawable.petal3_2;
        } else {
            petal1Res = R.drawable.petal1_1;
            petal2Res = R.drawable.petal2_1;
            petal3Res = R.drawable.petal3_1;
        }
    }

    public static void setBackground(String backgroundStr) {
        // This uses the same rule as setPetals: "Purple" selects bg2, and anything else selects
        // bg1.
        if (backgroundStr.equals("Purple")) {
            backgroundRes = R.drawable.bg2;
        } else {
            backgroundRes = R.drawable.bg1;
        }
    }
}
