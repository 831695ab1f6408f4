/*
 * Forwards every broadcast it receives to the handler it was given, so its owner can recompute
 * connectivity-dependent status.
 */
package com.mivovel.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class NetworkChangeListener extends BroadcastReceiver {
    public static int UPDATE_UI = 0;
    private Context mContext;
    private Handler mainHandler;

    NetworkChangeListener(Context context, Handler handler){
        mContext = context;
        mainHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("LQH", "NetworkChangeListener onReceive actoin:" + action);
        // The intent is not inspected; every action sends the same empty UPDATE_UI message.
        mainHandler.sendEmptyMessage(UPDATE_UI);
    }
}
