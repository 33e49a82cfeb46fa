package com.altaro.quranpak;

import android.content.Context;
import android.widget.Toast;

/**
 * Market46912 - opens the market page given by the 'Market46912_sublink' string.
 * The string holds the part of a market link that follows "market://", for example
 * a "details?..." or "developer?..." link.
 */
public class Market46912 {
	/**
	 * Chooses the store through MarketLauncher. Each openUri call gets a store URI first and a web
	 * URL as the fallback.
	 */
	public void runIntent(Context context) {
		//
		// Retrieve sub-link string from resources.
		//
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market46912_sublink);

		//
		// Open the link in the market the app runs on
		//
		if (MarketLauncher.isAmazon()) {
			// Amazon version: open the app link, falling back to the web link.
			String app = MarketLauncher.toAmazonLink(sublink);
			// An empty converted link cannot form a store URI, so a toast is shown instead.
			if (app.length() > 0) {
				MarketLauncher.openUri(context, "amzn://apps/" + app, "http://www.amazon.com/gp/mas/dl/" + app);
			} else {
				Toast t = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
				t.show();
			}
		} else if (MarketLauncher.usesAlternateMarket()) {
			// Other market: the sub-link is resolved to a full URL.
			String url = MarketLauncher.getAlternateMarketUrl(context, sublink);    		
	
			// Launch the URI
			if (url != null && !url.equals("")) {
				// A null or empty URL opens nothing and shows nothing.
				MarketLauncher.openUri(context, url, url);
			}
		} else { 
			MarketLauncher.openUri(context, "market://" + sublink, 
					(sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
							"http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);  
		}
	}
}
