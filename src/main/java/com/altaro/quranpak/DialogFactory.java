/*
 * Builds the About dialog, whose message fills the app name and the installed version name into
 * the about text; the dialog has one OK button that only dismisses it.
 */
package com.altaro.quranpak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screens' dialog 0: About.
 */
public final class DialogFactory {

    public static Dialog createDialog(Context context) {
        // Stays empty if the package lookup fails, so the dialog still builds.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.about)
                .setMessage(context.getString(R.string.about_text, context.getString(R.string.app_name), version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
