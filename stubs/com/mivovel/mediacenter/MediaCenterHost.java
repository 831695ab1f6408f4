/*
 * Registers SystemDeviceService for the media center action; deliver runs each queued service
 * intent through it and idles the looper.
 */
package com.mivovel.mediacenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Stand-in for the part of the TV box that hosts the media center: it installs SystemDeviceService
 * for its action, and hands it each service intent that the app has started, as Android would.
 */
public class MediaCenterHost {
    public static void install(Application app) throws Exception {
        ComponentName service = new ComponentName("com.mivovel.mediacenter", SystemDeviceService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.rockchip.mediacenter.action.SystemDeviceService"));
    }

    public static void deliver(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(SystemDeviceService.class, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
