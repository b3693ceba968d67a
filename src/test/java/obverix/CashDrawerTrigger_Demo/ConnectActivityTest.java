/*
 * Checks ConnectActivity under Robolectric from launch to pairing: the splash and version line,
 * the refusal on a phone without BLE, the scan list and its clearing, the empty list without
 * permission, the PIN dialog, and the jump to MainActivity once a device address is saved. Each
 * test first calls Host.setUp to bind BLEConnectionService and prepare the phone. It then creates
 * devices with Host.dt205 or Host.dt305, so their scan results exist before the activity scans.
 * The clock moves only when idle advances the main looper, so each delayed step is reached by
 * idling a set number of milliseconds.
 */
package obverix.CashDrawerTrigger_Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import obverix.CashDrawerTriggerLibrary.BLEConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * Advances the paused main looper's clock by the given milliseconds and runs each task that
     * falls due; this is how the tests reach the splash timeout, the delayed list clearing and the
     * dialogs.
     */
    private static void idle(long pMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    /**
     * The tests read the saved device address, PIN and mobile UUID from this file, and write a
     * device address into it to fake an earlier pairing.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CASH_GRAWER_TRIGGER", Context.MODE_PRIVATE);
    }

    /**
     * Turning the Bluetooth switch on starts the scan; the 10 ms idle lets work posted by the
     * switch run before the list is read.
     */
    private static ListView scan(ConnectActivity pActivity) {
        ((Switch) pActivity.findViewById(R.id.switchBT)).setChecked(true);
        idle(10);
        return pActivity.findViewById(R.id.lvDevices);
    }

    @Test
    public void launchShowsSplashThenVersionAndAsksForMissingPermissions() {
        // False grants no permissions, so the activity has to ask for them at launch.
        Host.setUp(false);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        View splash = activity.findViewById(R.id.llInitialScene);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        // The splash stays until the clock has moved 1000 ms; only then is it gone and the action
        // bar back.
        idle(1000);
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("APP v1.1.0, SDK v1.0.5", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        // Index 1 of the last request is the phone-state permission, so it is asked for together
        // with at least one other permission.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void withoutBleTellsSoAndFinishes() {
        Host.setUp(true);
        // This runs after setUp, which turns the BLE feature on, so this override is the value the
        // activity sees.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals("BLE is not supported on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsDevicesOnceEachAndOffClearsTheList() {
        BLEConnectionService service = Host.setUp(true);
        Host.dt205();
        Host.dt305();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = scan(activity);
        // A second scan reports the same two devices again; the count staying at 2 shows each
        // address is listed once.
        service.scanLeDevice(true);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String name = ((TextView) row.findViewById(R.id.device_name)).getText().toString();
        assertTrue(name, name.startsWith("DT"));
        // Row 0 may be either device, so the pattern accepts -60 for the DT205 or -70 for the
        // DT305.
        assertTrue(((TextView) row.findViewById(R.id.device_rssi)).getText().toString().matches("RSSI: -[67]0"));
        assertTrue(((TextView) row.findViewById(R.id.device_address)).getText().toString().startsWith("00:11:22:33:44:"));

        ((Switch) activity.findViewById(R.id.switchBT)).setChecked(false);
        // After the switch goes off the list is kept for 999 ms and emptied on the next
        // millisecond, at 1000 ms.
        idle(999);
        assertEquals(2, list.getAdapter().getCount());
        idle(1);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void scanWithoutPermissionOrServiceListsNothing() {
        Host.setUp(false);
        Host.dt205();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(0, scan(activity).getAdapter().getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create() alone runs only onCreate, so onStart and onResume never run; even with location
        // granted the scan lists nothing.
        ConnectActivity beforeService = Robolectric.buildActivity(ConnectActivity.class).create().get();
        assertEquals(0, scan(beforeService).getAdapter().getCount());
    }

    @Test
    public void pairingNeedsTheSamePinTwiceThenOpensMainActivity() {
        Host.setUp(true);
        Host.dt305();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = scan(activity);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View code = dialog.findViewById(R.id.etContinuationCode);
        assertEquals(View.INVISIBLE, code.getVisibility());
        dialog.findViewById(R.id.cbUseCC).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());

        ((EditText) dialog.findViewById(R.id.etPW_1)).setText(Host.DT305_PIN);
        ((EditText) dialog.findViewById(R.id.etPW_2)).setText("4321");
        // With mismatched PINs the dialog stays open and shows the red pw_inconsistent message, so
        // the second PIN can be retyped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView result = dialog.findViewById(R.id.tvCheckResult);
        assertEquals(activity.getString(R.string.pw_inconsistent), result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.etPW_2)).setText(Host.DT305_PIN);
        // Once both fields match, the dialog closes, the address and PIN are saved, and
        // MainActivity receives the device in the passedDevice extra while this activity finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Host.DT305_ADDRESS, preferences().getString("DEVICE_ADDRESS", null));
        assertEquals(Host.DT305_PIN, preferences().getString("PIN_CODE", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Host.DT305_ADDRESS, next.<android.bluetooth.BluetoothDevice>getParcelableExtra("passedDevice").getAddress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPairingOpensMainActivityAndKeepsTheMobileUuid() {
        Host.setUp(true);
        // The first launch writes a MOBILE_UUID; the second launch, after a device address is
        // stored, must reuse that value and not make a new one.
        Robolectric.buildActivity(ConnectActivity.class).setup();
        String uuid = preferences().getString("MOBILE_UUID", null);
        assertNotNull(uuid);
        preferences().edit().putString("DEVICE_ADDRESS", Host.DT205_ADDRESS).commit();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(uuid, preferences().getString("MOBILE_UUID", null));
    }
}
