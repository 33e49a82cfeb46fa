package com.altaro.quranpak;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher's part, which the app's host leaves to it: starts each of the app's MAIN/LAUNCHER
 * activities, with the podcast host's stand-in served and the app's services run, and prints each
 * screen's title and rows. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The app's launcher entries, as the PackageManager lists them. */
    static List<Intent> entries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Intent> entries = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            entries.add(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return entries;
    }

    /** The launcher entry of this screen. */
    static Intent entry(String className) {
        for (Intent entry : entries()) {
            if (entry.getComponent().getClassName().equals(className)) {
                return entry;
            }
        }
        throw new AssertionError("no launcher entry for " + className);
    }

    /** Starts an entry as the launcher does, on a device with its storage mounted. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent entry) throws ClassNotFoundException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Class<Activity> type = (Class<Activity>) Class.forName(entry.getComponent().getClassName());
        return Robolectric.buildActivity(type, entry).setup();
    }

    @Test
    public void run() throws Exception {
        FeedServer.start();
        Host host = new Host(AudioCacheService.class, AudioService.class);
        for (Intent entry : entries()) {
            SherlockListActivity screen = (SherlockListActivity) start(entry).get();
            ListView list = screen.getListView();
            host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            System.out.println(screen.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.description)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.date)).getText());
            }
        }
    }
}
