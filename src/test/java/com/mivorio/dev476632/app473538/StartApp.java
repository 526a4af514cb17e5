package com.mivorio.dev476632.app473538;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

/**
 * The README's start example: starts the podcast host stand-in, points the JVM's proxy at it,
 * starts the app's launcher activity under Robolectric with AndroidHost running its services,
 * and prints the episode list as the screen shows it. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer podcastHost = PodcastHost.startAsProxy();
        AndroidHost android = new AndroidHost();
        Intent launch = android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName());
        Class<? extends android.app.Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        android.run();

        System.out.println("== " + activity.getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) line.append(" | ").append(((TextView) row.getChildAt(j)).getText());
            }
            System.out.println((i + 1) + line.toString());
        }
        podcastHost.stop(0);
    }
}
