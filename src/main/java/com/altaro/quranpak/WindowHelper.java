package com.altaro.quranpak;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Window set-up for the screens.
 */
public final class WindowHelper {

    /**
     * A full-colour window, so the background images and their frosting show without banding.
     */
    public static void setup(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
