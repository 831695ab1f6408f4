/*
 * Launches MainActivity with the media center host installed, delivers the service starts queued
 * during setup so the screen reflects the service's replies, then dumps the activity window and
 * any dialog still showing. Each dump prints visible TextViews that have ids, walking the view
 * tree depth-first, and draws the decor view into a PNG. A name given through dlna.name is written
 * to the system property before setup, since creation reads it there.
 */
package com.mivovel.dlna;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivovel.mediacenter.MediaCenterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;

/**
 * Starts the app on a TV-sized screen beside the media center stand-in of stubs/:
 * mvn -q test -Dtest=StartApp [-Ddlna.name=NAME]. Prints what the screen and any open dialog show
 * and saves each as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaCenterHost.install(app);
        String name = System.getProperty("dlna.name");
        if (name != null) {
            ShadowSystemProperties.override("persist.sys.dlna.name", name);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup queues the service starts but does not run them; delivering here makes the "up" or
        // name reply reach the activity before the screen is captured.
        MediaCenterHost.deliver(app);
        show("screen", activity.getWindow());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A first-time naming dialog stays open after launch, so it is dumped too; a dismissed one
        // is skipped.
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow());
        }
    }

    private static void show(String name, Window window) throws Exception {
        View root = window.getDecorView();
        System.out.println(name + ":");
        print(root);
        // The size comes from the laid-out decor view; createBitmap throws on a zero width or
        // height, so this needs the window to have been measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/" + name + ".png");
    }

    private static void print(View view) {
        // Views without an id are skipped because getResourceEntryName would throw for NO_ID;
        // isShown also drops views under a hidden parent.
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + "): \"" + text.getText() + "\"");
        }
        // The instanceof test sits in the loop condition, so leaf views simply run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
