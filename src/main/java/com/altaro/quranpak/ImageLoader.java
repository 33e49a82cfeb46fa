/*
 * Sets an image view's drawable from a resource id, loaded with no theme.
 */
package com.altaro.quranpak;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts drawables into image views.
 */
public final class ImageLoader {

    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageDrawable(resources.getDrawable(drawableId, null));
    }
}
