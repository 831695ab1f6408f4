/*
 * Each start broadcasts one reply and is not sticky; onBind returns null.
 */
package com.mivovel.mediacenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the TV box's media center service, which runs the DLNA server and is not part of
 * this project. Started with command 6 it announces the friendly name it was given; started
 * otherwise it announces that its server is up.
 */
public class SystemDeviceService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent reply = new Intent("com.rockchip.dlna.action.multiplay.up");
        if (intent.getIntExtra("command", 0) == 6) {
            reply = new Intent("com.rockchip.dlna.action.multiplay.device.name");
            reply.putExtra("device_name", intent.getStringExtra("friendlyname"));
        }
        sendBroadcast(reply);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
