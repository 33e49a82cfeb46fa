package com.altaro.quranpak;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Picks the app store of the device a market link is opened on, and converts a market sub-link
 * (the part after "market://") for the other stores.
 */
public final class MarketLauncher {

    /**
     * True on an Amazon device, whose store is the Amazon Appstore.
     */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True on a Barnes &amp; Noble device, whose store is the NOOK shop.
     */
    public static boolean usesAlternateMarket() {
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Converts "details?id=pkg" to "android?p=pkg" and "developer?id=name" to "android?s=name".
     * Any other sub-link, or one without an id, converts to an empty link.
     */
    public static String toAmazonLink(String sublink) {
        String id = getId(sublink);
        if (id.length() == 0) {
            return "";
        }
        return (sublink.startsWith("details?") ? "android?p=" : "android?s=") + id;
    }

    /**
     * The NOOK shop's search page for the sub-link's id, or null when the sub-link has none.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        String id = getId(sublink);
        return id.length() > 0 ? "http://search.barnesandnoble.com/booksearch/results.asp?WRD=" + Uri.encode(id) : null;
    }

    /**
     * Opens uri, or fallbackUrl when no installed app takes uri.
     */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The id parameter of a "details?" or "developer?" sub-link, or "".
     */
    private static String getId(String sublink) {
        if (sublink != null && (sublink.startsWith("details?") || sublink.startsWith("developer?"))) {
            String id = Uri.parse("market://" + sublink).getQueryParameter("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }
}
