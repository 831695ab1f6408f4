/*
 * Shows the device name and the server running status, and lets the user rename the device. Status
 * flows one way: DLNAServiceReceiver turns service broadcasts into writes to the
 * "sharedPreferences" store, and the preference listener pushes those values into tvName and
 * tvStatus. The listener is registered only between onResume and onPause. NetworkChangeListener
 * posts UPDATE_UI to the handler, which rereads the stored running flag and recomputes the status
 * against current connectivity. On low-RAM devices, pressing back or receiving the
 * close-system-dialogs broadcast force-stops the media center package.
 */
package com.mivovel.dlna;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = MainActivity.class.getSimpleName();

    TextView tvName;
    TextView tvStatus;
    TextView tvDesc;
    Button btSetName;
    /**
     * An empty string means no name is set yet; in that state the setting dialog opens on create
     * and its cancel button will not close it.
     */
    private String mDeviceName;
    /**
     * Cached copy of the "sever_running_status" preference, refreshed on create and on each
     * UPDATE_UI message.
     */
    private boolean isRunning;
    private NetworkChangeListener mNetworkChangeListener;
    private DLNAServiceReceiver mDLNAServiceReceiver;
    private HomeKeyEventBroadCastReceiver mHomeKeyEventBroadCastReceiver;
    private SharedPreferences mSharedPreferences;


    /**
     * Created during construction on the main thread, so messages from NetworkChangeListener are
     * handled on the UI thread where tvStatus may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == NetworkChangeListener.UPDATE_UI) {
                isRunning = mSharedPreferences.getBoolean("sever_running_status", false);
               updateUI(isRunning);
            }
        }
    };
    /**
     * Receives every preference write, including those made by DLNAServiceReceiver. It reacts only
     * to the name and running-status keys and ignores all others.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("device_name")) {
                String value = sharedPreferences.getString(key, "MediaCenter");
                Log.e("LQH", "key: " + key + ", value: " + value);
                tvName.setText("" + value);
            }

            if(key.equals("sever_running_status")) {
                boolean isRunning = sharedPreferences.getBoolean(key, false);
                Log.e("LQH", "key: " + key + ", value: " + isRunning);
                updateUI(isRunning);
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the UI is only updated while the activity is
        // in the foreground.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When either the device is low-RAM or the enable property is unset or "false", the
        // service is started explicitly and the home-key receiver is registered. Otherwise
        // mHomeKeyEventBroadCastReceiver stays null, which onKeyDown and onDestroy check.
        if(SystemProperties.get("ro.config.low_ram", "false").equals("true") ||
                SystemProperties.get("persist.sys.dlna.enable", "false").equals("false")) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.rockchip.mediacenter.action.SystemDeviceService");
            localIntent.setPackage("com.mivovel.mediacenter");
            startService(localIntent);
            mHomeKeyEventBroadCastReceiver = new HomeKeyEventBroadCastReceiver();
            registerReceiver(mHomeKeyEventBroadCastReceiver,
                    new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        // Window features must be requested before setContentView adds content, so this order
        // cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        tvDesc = findViewById(R.id.tv_des);
        btSetName = findViewById(R.id.bt_set_name);
        btSetName.setOnClickListener(this);

        mSharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

        // The receiver keeps this handler and posts UPDATE_UI to it on every connectivity or Wi-Fi
        // state broadcast.
        mNetworkChangeListener = new NetworkChangeListener(this, handler);
        mDLNAServiceReceiver = new DLNAServiceReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkChangeListener, intentFilter);

        IntentFilter DLNAfilter = new IntentFilter();
        DLNAfilter.addAction("com.rockchip.dlna.action.multiplay.down");
        DLNAfilter.addAction("com.rockchip.dlna.action.multiplay.up");
        DLNAfilter.addAction("com.rockchip.dlna.action.multiplay.device.name");
        // Both receivers stay registered until onDestroy, so broadcasts that arrive while the
        // activity is paused still update the stored values.
        registerReceiver(mDLNAServiceReceiver, DLNAfilter);

        isRunning = mSharedPreferences.getBoolean("sever_running_status", false);
        // The system property is copied into preferences on every create and overwrites any stored
        // name. The listener is not registered until onResume, so this write triggers no callback.
        mDeviceName = SystemProperties.get("persist.sys.dlna.name");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("device_name", mDeviceName);
        editor.commit();

        // The value read back is the one committed just above; the synchronous commit guarantees
        // it is visible here.
        mDeviceName = mSharedPreferences.getString("device_name", getResources().getString(R.string.defName));
        tvName.setText("" + mDeviceName);
        mDeviceName.toUpperCase();
        updateUI(isRunning);
        // A blank name forces the user to set one before the dialog can be dismissed.
        if(mDeviceName.equals("")){
            showSettingDialog();
        }
    }

    /**
     * Uses the isRunning parameter, not the field. For example, running true with no active
     * network still shows the closed status.
     */
    private void updateUI(boolean isRunning){
        Log.v("LQH", "isRunning " + isRunning + " , netWork " + isConnectNetWork());
        if(isRunning == true && isConnectNetWork() == true){
            tvStatus.setText(getResources().getString(R.string.device_status_opened));
        }else{
            tvStatus.setText(getResources().getString(R.string.device_status_closed));
        }
    }

    private void showSettingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(MainActivity.this, R.layout.dialog_set_name, null);
        Button btOk = v.findViewById(R.id.bt_ok);
        Button btCancel = v.findViewById(R.id.bt_cancel);
        final EditText edit = v.findViewById(R.id.edit);
        // The current name is shown as a hint, so the field starts empty and any text typed
        // replaces it.
        if(mDeviceName.equals("")){
            edit.setHint("");
        }else{
            edit.setHint(mDeviceName);
        }

        builder.setView(v);
        final AlertDialog dialog = builder.show();

        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();//获取对话框当前的参数值

        p.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.35);//高度设置为屏幕的0.35
        p.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.35);//宽度设置为屏幕的0.35

        dialogWindow.setAttributes(p);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked so that whitespace-only input is refused with a
                // toast. The untrimmed text is what gets stored.
                if(!edit.getText().toString().trim().equals("")) {
                    mDeviceName = edit.getText().toString();
                    Intent intent = new Intent();
                    intent.setAction("com.rockchip.mediacenter.action.SystemDeviceService");
                    // The name goes to the service as "friendlyname" under command 6, when exactly
                    // one service matches. It is saved to preferences afterwards, and the change
                    // listener then refreshes tvName.
                    intent.putExtra("command",6);
                    intent.putExtra("friendlyname",mDeviceName);
                    Intent explicitIntent = createExplicitFromImplicitIntent(MainActivity.this, intent);
                    if (explicitIntent != null) {
                        startService(explicitIntent);
                    }
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("device_name", mDeviceName);
                    editor.commit();
                    dialog.dismiss();
                }
                else{
                    Toast.makeText(MainActivity.this, R.string.none_tips, Toast.LENGTH_SHORT).show();
                }

            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no name set, cancel only shows a toast, so the first-time dialog can be
                // left only by saving a name.
                if (mDeviceName.equals("")){
                    Toast.makeText(MainActivity.this, R.string.first_setting, Toast.LENGTH_SHORT).show();
                }else{
                    dialog.dismiss();
                }
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only to low-RAM devices. Other devices, and other keys, go straight to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK &&
                SystemProperties.get("ro.config.low_ram", "false").equals("true")) {
            Log.v(TAG, "force-kill mediacenter process");
            // The receiver is nulled after unregistering so that onDestroy does not unregister it
            // a second time.
            if (mHomeKeyEventBroadCastReceiver != null) {
                unregisterReceiver(mHomeKeyEventBroadCastReceiver);
                mHomeKeyEventBroadCastReceiver = null;
            }
            // DLNAServiceReceiver is still registered, so this broadcast also records the server
            // as stopped in preferences.
            sendBroadcast(new Intent("com.rockchip.dlna.action.multiplay.down"));
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            try {
                // forceStopPackage is called through reflection. Any failure, such as a missing
                // method or a denied permission, is only logged, and back handling continues.
                Class<?> activityManagerClass = Class
                        .forName("android.app.ActivityManager");
                Method forceStopPackage = activityManagerClass.getMethod(
                        "forceStopPackage", new Class[] { String.class });
                forceStopPackage.invoke(am, "com.mivovel.mediacenter");
            } catch (Exception e) {
                Log.v(TAG, e.toString());
            }
        }

        // Always reached, so back still performs its default action after the force stop.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns an action-only service intent into one aimed at a concrete component, copying the
     * action and extras.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Returns null unless exactly one service matches. With zero or two matches the caller
        // starts nothing.
        if (resolveInfo == null || resolveInfo.size() != 1)
            return null;

        ResolveInfo serviceInfo = resolveInfo.get(0);

        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, preference changes are still written by the receivers but are not shown
        // until the activity next calls onCreate or handleMessage.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

    }

    @Override
    protected void onDestroy() {
        // This receiver exists only if onCreate took the low-RAM or disabled branch and onKeyDown
        // has not already removed it.
        if (mHomeKeyEventBroadCastReceiver != null) {
            unregisterReceiver(mHomeKeyEventBroadCastReceiver);
        }
        // These two are always registered in onCreate, so they are unregistered unconditionally.
        unregisterReceiver(mNetworkChangeListener);
        unregisterReceiver(mDLNAServiceReceiver);
        super.onDestroy();
    }




    /**
     * Maps the service's up and down broadcasts to the running flag and the name broadcast to
     * "device_name". The UI learns of each change only through the preference listener.
     */
    public class DLNAServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opens the same "sharedPreferences" file as the activity, so writes here reach
            // onSharedPreferenceChangeListener.
            SharedPreferences mSharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            Log.e("LQH", "DLNAServiceReceiver onReceive actoin:" + action);
            if(action.equals("com.rockchip.dlna.action.multiplay.up")){
                editor.putBoolean("sever_running_status", true);
            }
            if(action.equals("com.rockchip.dlna.action.multiplay.down")){
                editor.putBoolean("sever_running_status", false);
            }
            if(action.equals("com.rockchip.dlna.action.multiplay.device.name")){
                editor.putString("device_name", intent.getStringExtra("device_name"));
            }
            // A single commit covers whichever branch matched. An action matching none of them
            // commits an empty edit.
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean isConnectNetWork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network gives null, which counts as not connected.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Log.e("LQH", "OnClick");

        // btSetName is the only view registered with this listener, so any click reopens the
        // rename dialog.
        showSettingDialog();
    }
    /**
     * Registered for ACTION_CLOSE_SYSTEM_DIALOGS, so it fires when system dialogs are dismissed,
     * for example on a home-key press.
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "HomeKeyEventBroadCastReceiver");
            // Checks low RAM again because the receiver is also registered when only the enable
            // property is off.
            if(SystemProperties.get("ro.config.low_ram", "false").equals("true")) {
                Log.v(TAG, "force-kill mediacenter process");
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                try {
                    Class<?> activityManagerClass = Class
                            .forName("android.app.ActivityManager");
                    Method forceStopPackage = activityManagerClass.getMethod(
                            "forceStopPackage", new Class[] { String.class });
                    forceStopPackage.invoke(am, "com.mivovel.mediacenter");
                } catch (Exception e) {
                    Log.v(TAG, e.toString());
                }
            }
        }
    }
}
