package com.velrotor.reader.utilities;

import android.util.DisplayMetrics;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

/**
 * Information about the Screen
 */
public final class Screen {

    /**
     * Classification of the device
     */
    public enum DeviceTypes {
        /**
         * The int code is stored but never read; only the label is exposed.
         */
        PHONE(1, "phone"), TABLET(2, "tablet");
        private final int code;
        private final String label;

        private DeviceTypes(final int code, final String label) {
            this.code = code;
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

    }


    private static final String TAG = Screen.class.getSimpleName();

    private Screen() {
    }

    /**
     * Tests if the device is a tablet. The test is based on the is_tablet bool resource.
     *
     * @return true of device is a tablet, else false
     */
    public static boolean isTablet() {
        // The value comes from a resource, so it follows the configuration-qualified resource
        // folders, not a runtime measurement.
        return Application.getAppResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Resources contains a flag which is true if the screen has a high dpi count.
     *
     * @return true if this is a high dpi enabled screen
     */
    public static boolean isHighDpi() {
        return Application.getAppResources().getBoolean(R.bool.has_high_dpi);
    }

    /**
     * Classification of the screen
     */
    public enum ScreenTypes {
        LARGE_SCREEN(1, "high"), MEDIUM_SCREEN(2, "medium"), SMALL_SCREEN(3, "low");
        private final int code;
        private final String quality;

        private ScreenTypes(final int code, final String quality) {
            this.code = code;
            this.quality = quality;
        }

        public String getQuality() {
            return this.quality;
        }
    }

    /**
     * If the device is a tablet the screen is large, otherwise small.
     * We do not have medium screen.
     *
     * @return the ScreenType for this device
     */
    public static ScreenTypes getScreenType() {
        // MEDIUM_SCREEN is never returned here.
        return (isTablet()) ? ScreenTypes.LARGE_SCREEN : ScreenTypes.SMALL_SCREEN;
    }

    public static DeviceTypes getDeviceType() {
        return (isTablet()) ? DeviceTypes.TABLET : DeviceTypes.PHONE;
    }

    public static boolean isLandscape() {
        DisplayMetrics displayMetrics = Application.getAppResources().getDisplayMetrics();
        // A square screen, where width equals height, counts as portrait.
        return displayMetrics.widthPixels > displayMetrics.heightPixels;
    }

    /**
     * Tests if the device should have two active panes in its layout(s).
     * The test is based on the has_two_panes bool resource.
     *
     * @return true of device is two panes enabled
     */
    public static boolean hasTwoPanes() {
        return Application.getAppResources().getBoolean(R.bool.has_two_panes);
    }

    public static boolean isWebpSupported() {

        return DebugPrefsUtil.isWebpSupported();

    }

    public static boolean isLargeWebpSupported() {

        if (!Application.getAppResources().getBoolean(R.bool.large_webp_support_enabled)) {

            return false;

        }

        DisplayMetrics displayMetrics = Application.getAppResources().getDisplayMetrics();

        final int min = 1024;

        // Both dimensions must exceed 1024 pixels, so a 1024 by 768 screen fails. The check uses
        // the current orientation's pixels.
        if ((displayMetrics.widthPixels > min) && (displayMetrics.heightPixels > min)) {

            return true;

        }

        return false;

    }
}
