package com.altaro.quranpak;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Action bar and menu set-up shared by the screens. Each podcast has an index: its list screen's
 * place in R.array.podcast_activities, which also picks its title and action bar colour.
 */
public final class ActivityUtils {

    /**
     * Finds the action bar icons by name (a drawable named "ic_" + name), remembering each.
     */
    public static class ActionBarIconHelper {
        private final Map<String, Integer> icons = new HashMap<String, Integer>();

        public int getIcon(Context context, String name) {
            Integer icon = icons.get(name);
            if (icon == null) {
                icon = context.getResources().getIdentifier("ic_" + name, "drawable", context.getPackageName());
                icons.put(name, icon);
            }
            return icon;
        }
    }

    /**
     * The index of the podcast whose list screen is context, or -1.
     */
    public static int getThemeIndex(Context context) {
        return findActivityIndex(context, context.getClass().getName());
    }

    /**
     * The index of the podcast whose list screen has this class name, or -1.
     */
    public static int findActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.podcast_activities)).indexOf(className);
    }

    /**
     * The podcast's title, or the app's name for an index of no podcast.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /**
     * The app's name, which every podcast shares.
     */
    public static String getAppTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }

    /**
     * @param homeAsUp Shows the home button as "up", back to the podcast's list.
     * @param icon The action bar icon; 0 keeps the app's.
     */
    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int icon) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
        if (icon != 0) {
            actionBar.setIcon(icon);
        }
    }

    /**
     * Titles the screen with its podcast's title and colours its action bar.
     */
    public static void applyTheme(Activity activity, ActionBar actionBar, int index) {
        if (index >= 0) {
            actionBar.setTitle(getTitle(activity, index));
        }
        applyActionBarTheme(actionBar, index);
    }

    /**
     * Colours the action bar with the podcast's colour.
     */
    public static void applyActionBarTheme(ActionBar actionBar, int index) {
        TypedArray colors = actionBar.getThemedContext().getResources().obtainTypedArray(R.array.podcast_colors);
        if (index >= 0 && index < colors.length()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(colors.getColor(index, 0)));
        }
        colors.recycle();
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Adds the items every screen has: About and Rate.
     *
     * @param showAbout False leaves About out.
     */
    public static void addCommonMenuItems(MenuInflater inflater, Menu menu, boolean showAbout) {
        inflater.inflate(R.menu.common_menu, menu);
        if (!showAbout) {
            menu.removeItem(R.id.about);
        }
    }

    /**
     * Handles the items addCommonMenuItems added and the home button, which goes back to the
     * podcast's list.
     *
     * @return False for any other item.
     */
    public static boolean handleCommonMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
        } else if (id == R.id.rate) {
            new Market46912().runIntent(activity);
        } else if (id == android.R.id.home) {
            activity.finish();
        } else {
            return false;
        }
        return true;
    }
}
