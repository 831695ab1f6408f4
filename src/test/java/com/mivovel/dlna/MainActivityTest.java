/*
 * Drives MainActivity under Robolectric and checks where the shown device name comes from (a
 * system property, broadcasts, the rename dialog), how the status line follows server up/down
 * broadcasts and connectivity, and when the media center package is force-stopped. System
 * properties are overridden before launch, because setup runs the activity's creation, which reads
 * them. Every broadcast is followed by idling the main looper so receivers have run before the
 * assertions. Tests that need the media center's replies install MediaCenterHost before launch and
 * call deliver afterwards to run the service intents the activity queued.
 */
package com.mivovel.dlna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovel.mediacenter.MediaCenterHost;
import com.mivovel.mediacenter.SystemDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVICE_ACTION = "com.rockchip.mediacenter.action.SystemDeviceService";
    private static final String UP = "com.rockchip.dlna.action.multiplay.up";
    private static final String DOWN = "com.rockchip.dlna.action.multiplay.down";
    private static final String NAME = "com.rockchip.dlna.action.multiplay.device.name";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null name leaves the property unset, which nameDialogRules uses to get the first-time
     * naming dialog; setup takes the activity through create, start and resume.
     */
    private ActivityController<MainActivity> launch(String name) {
        if (name != null) {
            ShadowSystemProperties.override("persist.sys.dlna.name", name);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Robolectric queues the delivery on the main looper, so idle is what actually runs the
     * activity's receivers before the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStatus(MainActivity activity, int status) {
        assertEquals(activity.getString(status), text(activity, R.id.tv_status));
    }

    /**
     * Reads the shadow ActivityManager's record of whether the media center package was
     * force-stopped during this test.
     */
    private boolean mediaCenterStopped() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        return shadowOf(am).isPackageForceStopped("com.mivovel.mediacenter");
    }

    @Test
    public void launchShowsNameAndStartsMediaCenter() {
        MainActivity activity = launch("Living Room").get();
        assertEquals("Living Room", text(activity, R.id.tv_name));
        assertStatus(activity, R.string.device_status_closed);
        assertNull(ShadowDialog.getLatestDialog());
        // getNextStartedService removes the intent from the queue; the activity is expected to
        // start the media center by action, limited to its package.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SERVICE_ACTION, started.getAction());
        assertEquals("com.mivovel.mediacenter", started.getPackage());
    }

    @Test
    public void launchWithDlnaEnabledStartsNoService() {
        // With this property set to true, launch is expected to start no service at all.
        ShadowSystemProperties.override("persist.sys.dlna.enable", "true");
        launch("Living Room");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void renameReachesMediaCenter() throws Exception {
        // Installing before launch gives the action exactly one matching service, so the
        // activity's explicit intent resolves; the deliver below then runs its start and the "up"
        // reply.
        MediaCenterHost.install(app);
        MainActivity activity = launch("Living Room").get();
        MediaCenterHost.deliver(app);
        activity.findViewById(R.id.bt_set_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("Kitchen");
        dialog.findViewById(R.id.bt_ok).performClick();
        // peek rather than get leaves the intent queued, so the deliver further down still runs it
        // and produces the name reply.
        Intent rename = shadowOf(app).peekNextStartedService();
        assertEquals(SystemDeviceService.class.getName(), rename.getComponent().getClassName());
        assertEquals(6, rename.getIntExtra("command", 0));
        assertEquals("Kitchen", rename.getStringExtra("friendlyname"));
        // Running the rename start makes SystemDeviceService broadcast the device name "Kitchen";
        // that broadcast is what is expected to close the dialog and update tv_name.
        MediaCenterHost.deliver(app);
        assertFalse(dialog.isShowing());
        assertEquals("Kitchen", text(activity, R.id.tv_name));
    }

    @Test
    public void statusFollowsServerBroadcastsAndNetwork() {
        MainActivity activity = launch("Living Room").get();
        broadcast(new Intent(UP));
        assertStatus(activity, R.string.device_status_opened);
        broadcast(new Intent(DOWN));
        assertStatus(activity, R.string.device_status_closed);
        // A null active network is expected to make the activity ignore the following "up"
        // broadcast and keep the closed status.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(new Intent(UP));
        assertStatus(activity, R.string.device_status_closed);
    }

    @Test
    public void nameBroadcastShowsNameOrDefault() {
        MainActivity activity = launch("Living Room").get();
        broadcast(new Intent(NAME).putExtra("device_name", "Bedroom"));
        assertEquals("Bedroom", text(activity, R.id.tv_name));
        // Without the device_name extra the activity is expected to fall back to "MediaCenter".
        broadcast(new Intent(NAME));
        assertEquals("MediaCenter", text(activity, R.id.tv_name));
    }

    @Test
    public void networkChangeShowsStatusStoredWhilePaused() {
        ActivityController<MainActivity> controller = launch("Living Room");
        controller.pause();
        // The preference file and key must match the activity's own spelling; resuming alone is
        // expected not to show it, while the connectivity broadcast does.
        app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("sever_running_status", true).commit();
        MainActivity activity = controller.resume().get();
        assertStatus(activity, R.string.device_status_closed);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertStatus(activity, R.string.device_status_opened);
    }

    @Test
    public void nameDialogRules() {
        // With no stored name the naming dialog is expected to be open right after launch.
        MainActivity activity = launch(null).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit)).setText("   ");
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals(activity.getString(R.string.none_tips), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertEquals(activity.getString(R.string.first_setting), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit)).setText("Den");
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals("Den", text(activity, R.id.tv_name));
        // Opened later from the button, the same dialog is expected to close on cancel.
        activity.findViewById(R.id.bt_set_name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backOnLowRamBoxStopsMediaCenter() throws Exception {
        // The low-RAM property is expected to switch on stopping the media center when leaving the
        // app.
        ShadowSystemProperties.override("ro.config.low_ram", "true");
        MediaCenterHost.install(app);
        MainActivity activity = launch("Living Room").get();
        MediaCenterHost.deliver(app);
        assertStatus(activity, R.string.device_status_opened);
        // onKeyDown is called directly, not dispatched through the window; idle then runs anything
        // it posted before the status is checked.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertStatus(activity, R.string.device_status_closed);
        assertTrue(mediaCenterStopped());
    }

    @Test
    public void backElsewhereStopsNothing() {
        MainActivity activity = launch("Living Room").get();
        // Without the low-RAM property, back is expected to leave the media center running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(mediaCenterStopped());
    }

    @Test
    public void homeOnLowRamBoxStopsMediaCenter() {
        ShadowSystemProperties.override("ro.config.low_ram", "true");
        launch("Living Room");
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast Android sends when the home key is pressed.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertTrue(mediaCenterStopped());
    }

    @Test
    public void explicitIntentNeedsExactlyOneService() throws Exception {
        Intent intent = new Intent(SERVICE_ACTION);
        // Nothing handles the action yet, so no explicit intent can be built.
        assertNull(MainActivity.createExplicitFromImplicitIntent(app, intent));
        for (String name : new String[] {"One", "Two"}) {
            ComponentName service = new ComponentName("com.mivovel.mediacenter", name);
            // Registering two services for the same action makes resolution ambiguous, and null is
            // still expected: the helper needs exactly one match.
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(SERVICE_ACTION));
        }
        assertNull(MainActivity.createExplicitFromImplicitIntent(app, intent));
    }
}
