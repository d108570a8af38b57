/*
 * Asks the package manager for the app's launcher activities, expects four, and starts each one
 * from its launch intent as a launcher would. The services each activity starts are run while a
 * local server serves the podcast feed, so feed tracks can appear. For every screen it prints the
 * action bar title, each item's title and description, and the now-playing title, and it fails if
 * a list is empty.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a launcher does: each launcher activity from its launch intent, then prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void startEachLauncherActivity() throws Exception {
        // Restricted to the app's own package, so only its launcher activities are counted.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(4, screens.size());
        AppHost host = new AppHost();
        LocalServer server = LocalServer.onAppPort().serve("/podcast.xml", "application/rss+xml",
                PlaylistManagersTest.FEED.getBytes());
        for (ResolveInfo screen : screens) {
            // Copies the launcher intent, names the resolved activity, and adds NEW_TASK as a
            // launcher's start intent does.
            Intent start = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass, start).setup().get();
            // Runs the playlist services each screen starts, so the adapter is filled before it is
            // read.
            host.runStartedServices();
            StringBuilder shown = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                shown.append("  ").append(adapter.getItem(i).title).append(" - ").append(adapter.getItem(i).description).append('\n');
            }
            // Appended in brackets after the items.
            shown.append("  [").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append("]\n");
            System.out.print(shown);
            assertTrue(adapter.getItemCount() > 0);
        }
        server.close();
    }
}
