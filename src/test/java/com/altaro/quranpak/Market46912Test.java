/*
 * Checks which store link Market46912.runIntent opens, depending on the manufacturer set through
 * ShadowBuild and on which activities resolve. It also checks that a toast is shown when no link
 * can be used. Each test reads the data string of the next activity that the Robolectric
 * application recorded as started.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market46912Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started activity off the shadow's queue; getDataString throws
     * NullPointerException if none was started.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void opensMarketLinkWithPlayWebFallback() {
        // With activity checking off, the shadow records the started intent without resolving it,
        // so the market link is the one recorded.
        new Market46912().runIntent(app);
        assertEquals("market://details?id=com.altaro.quranpak", nextStarted());

        // Only a browser takes the link now.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only an intent with exactly this http URL resolves, so the recorded start proves the
        // fallback address was used.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.altaro.quranpak")), browser);
        new Market46912().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.altaro.quranpak", nextStarted());
    }

    @Test
    public void opensAmazonLinkOnAmazonDevice() {
        ShadowBuild.setManufacturer("Amazon");
        new Market46912().runIntent(app);
        assertEquals("amzn://apps/android?p=com.altaro.quranpak", nextStarted());
    }

    @Test
    public void sublinkWithoutAmazonFormShowsToast() {
        ShadowBuild.setManufacturer("Amazon");
        final Resources base = app.getResources();
        // Replaces only the sublink string, so runIntent builds a search-style sublink; every
        // other id reads the real resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market46912_sublink ? "search?q=quran" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so the changed resources are still
        // used if runIntent switches to the application context.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new Market46912().runIntent(context);
        // The toast text comes from the app's own string resource.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // Showing the toast means no activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
