package com.velrotor.reader.utilities.android;

import android.os.Build;

/**
 * Facts about the platform the app runs on.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * Canvas.clipPath is supported with hardware acceleration from API 18 on; below that a view that clips to a path
     * must draw in a software layer.
     *
     * @return true if clipPath works on a hardware accelerated canvas
     */
    public static boolean isClipPathAccelerated() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
