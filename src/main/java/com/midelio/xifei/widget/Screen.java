/*
 * Takes the display width and height in pixels once, at construction; the values are not refreshed
 * later, for example after a rotation.
 */
package com.midelio.xifei.widget;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸（像素）
 */
public class Screen {
    public final int width;
    public final int height;

    public Screen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
