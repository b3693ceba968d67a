/*
 * Checks MainActivity against a CashDrawerTriggerDevice that answers over Robolectric's GATT
 * shadows. start stores the pairing and launches the activity with the device, then idles so the
 * connection, login and reads finish. Each test then acts on the views or the device and compares
 * the device's received list, which holds each request as command code plus data, with the
 * expected order. Tests that care only about later requests clear received first. start sets
 * mDevice, mController and mActivity, so they always point at the latest launch.
 */
package obverix.CashDrawerTrigger_Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import obverix.standin.CashDrawerTriggerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CashDrawerTriggerDevice mDevice;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    private static void idle(long pMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CASH_GRAWER_TRIGGER", Context.MODE_PRIVATE);
    }

    /**
     * Starts MainActivity as ConnectActivity does after pairing with the PIN, and lets the read
     * chain run.
     */
    private void start(CashDrawerTriggerDevice pDevice, String pPin) {
        mDevice = pDevice;
        // Writes the keys ConnectActivity saves on pairing; an empty PIN suits the DT205, which
        // needs no login.
        preferences().edit().putString("DEVICE_ADDRESS", pDevice.device.getAddress()).putString("PIN_CODE", pPin).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("passedDevice", pDevice.device);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        // Each device answer is posted to the main looper, so the read chain advances only while
        // the looper idles; 2000 ms lets it run to the end.
        idle(2000);
    }

    private String text(int pId) {
        return ((TextView) mActivity.findViewById(pId)).getText().toString();
    }

    private Switch switchOf(int pId) {
        return mActivity.findViewById(pId);
    }

    private int drawerImage() {
        // Gives the resource id the drawer button's image was created from, such as
        // R.drawable.open or R.drawable.closed.
        return shadowOf(((ImageButton) mActivity.findViewById(R.id.imbtnDrawer)).getDrawable()).getCreatedFromResId();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void dt305LogsInThenReadsEverySettingAndShowsIt() {
        Host.setUp(true);
        start(Host.dt305(), Host.DT305_PIN);
        // L1234 logs in first. The device then answers v with R1.0.5,M2.3, shown as R1.0.5 M2.3,
        // and d with 0 (sensor on, drawer shut) for the closed image. It answers t with A, which
        // leaves the sensor-type switch unchecked, and s and l with 1.
        assertEquals(Arrays.asList("L1234", "Gv", "Gd", "Gt", "Gs", "Gl"), mDevice.received);
        assertEquals("CONNECTED", text(R.id.tvConnectionStatus));
        assertEquals("DT305-0B2", text(R.id.tvDeviceName));
        assertEquals("Rom Version: R1.0.5 M2.3", text(R.id.tvRomVersion));
        assertEquals(R.drawable.closed, drawerImage());
        assertFalse(switchOf(R.id.swSensorType).isChecked());
        assertTrue(switchOf(R.id.swSensorEnabled).isChecked());
        assertTrue(switchOf(R.id.swAlarmEnable).isChecked());
    }

    @Test
    public void wrongDt305PinIsRefusedAndStopsTheChain() {
        Host.setUp(true);
        start(Host.dt305(), "9999");
        // The device answers NWrong PIN and no G request follows, so the ROM version stays empty.
        assertEquals(Arrays.asList("L9999"), mDevice.received);
        assertEquals("", text(R.id.tvRomVersion));
    }

    @Test
    public void droppedLinkShowsDisconnectedAndReconnectsAfterTwoSeconds() {
        Host.setUp(true);
        start(Host.dt205(), "");
        mDevice.dropLink();
        idle(10);
        assertEquals("DISCONNECTED", text(R.id.tvConnectionStatus));
        assertEquals(Color.RED, ((ColorDrawable) mActivity.findViewById(R.id.tvConnectionStatus).getBackground()).getColor());
        // 1910 ms after the drop the link is still down; by 2910 ms it is up again.
        idle(1900);
        assertEquals("DISCONNECTED", text(R.id.tvConnectionStatus));
        mDevice.received.clear();
        idle(1000);
        assertEquals("CONNECTED", text(R.id.tvConnectionStatus));
        // The DT205 needs no login, so the reconnect reads v, d, t and s with no L; unlike the
        // DT305 launch, it also has no l.
        assertEquals(Arrays.asList("Gv", "Gd", "Gt", "Gs"), mDevice.received);
    }

    @Test
    public void drawerTapOpensOnlyWhenNearerThanTheSeekBarLimit() {
        Host.setUp(true);
        start(Host.dt205(), "");
        ((SeekBar) mActivity.findViewById(R.id.sbRssiSetting)).setProgress(10);
        // From here on, the shadow GATT returns this RSSI to the app's remote RSSI reads.
        mDevice.moveTo(-60);
        mActivity.findViewById(R.id.imbtnDrawer).performClick();
        idle(100);
        assertFalse(mDevice.isDrawerOpen());
        assertEquals("Distance is too far.", latestMessage());

        mDevice.moveTo(-59);
        mActivity.findViewById(R.id.imbtnDrawer).performClick();
        idle(100);
        // Only an O request sets the device's drawer open here, so the tap reached the device,
        // which then reports E1.
        assertTrue(mDevice.isDrawerOpen());
        assertEquals(R.drawable.open, drawerImage());
    }

    @Test
    public void seekBarValueIsStoredAndRestored() {
        Host.setUp(true);
        start(Host.dt205(), "");
        ((SeekBar) mActivity.findViewById(R.id.sbRssiSetting)).setProgress(20);
        // The progress is stored as a string under RSSI_CURRENT as soon as it changes.
        assertEquals("20", preferences().getString("RSSI_CURRENT", null));
        // The first activity is paused and stopped before the second launch, which reuses the same
        // device.
        mController.pause().stop();
        start(mDevice, "");
        assertEquals(20, ((SeekBar) mActivity.findViewById(R.id.sbRssiSetting)).getProgress());
    }

    @Test
    public void dt205SwitchesAreSentThenSaved() {
        Host.setUp(true);
        start(Host.dt205(), "");
        mDevice.received.clear();
        switchOf(R.id.swSensorType).setChecked(true);
        idle(100);
        switchOf(R.id.swAlarmEnable).setChecked(false);
        idle(100);
        // On the DT205 each switch change is followed by W, so two changes give setting, W,
        // setting, W.
        assertEquals(Arrays.asList("StB", "W", "Ss0", "W"), mDevice.received);
    }

    @Test
    public void dt305SwitchesAreSentWithoutSaving() {
        Host.setUp(true);
        start(Host.dt305(), Host.DT305_PIN);
        mDevice.received.clear();
        switchOf(R.id.swAlarmEnable).setChecked(false);
        idle(100);
        switchOf(R.id.swSensorEnabled).setChecked(false);
        idle(100);
        // On the DT305 the setting requests go out alone, with no W, and the sensor-type switch is
        // disabled.
        assertEquals(Arrays.asList("Sl0", "Ss0"), mDevice.received);
        assertFalse(switchOf(R.id.swSensorType).isEnabled());
    }

    @Test
    public void drawerEventsShowTheAlarmAndBringThePausedAppBack() {
        Host.setUp(true);
        start(Host.dt205(), "");
        ImageButton drawer = mActivity.findViewById(R.id.imbtnDrawer);
        // Pausing first means the drawer events arrive with the activity in the background, so the
        // intent that brings it back can be checked.
        mController.pause();
        // Sends E2 and then E3, with the drawer open and marked as open too long.
        mDevice.leaveOpenTooLong();
        idle(100);
        assertEquals(R.drawable.open, drawerImage());
        assertEquals(R.drawable.roundedbutton_red, shadowOf(drawer.getBackground()).getCreatedFromResId());
        assertNotNull(drawer.getAnimation());
        // The sound pool is read by reflection, so MainActivity must keep a SoundPool field named
        // soundPool.
        SoundPool sounds = ReflectionHelpers.getField(mActivity, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.alarm));
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings the existing MainActivity forward instead of
        // starting a new one.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        mController.resume();

        mDevice.closeDrawer();
        idle(100);
        assertEquals(R.drawable.closed, drawerImage());
        assertEquals(R.drawable.roundedbutton_green, shadowOf(drawer.getBackground()).getCreatedFromResId());
        assertNull(drawer.getAnimation());
    }

    @Test
    public void unpairNeedsTheStoredPin() {
        Host.setUp(true);
        start(Host.dt305(), Host.DT305_PIN);
        mActivity.findViewById(R.id.imbtnUnpair).performLongClick();
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView result = dialog.findViewById(R.id.tvCheckResult);
        // An empty PIN and a wrong one both get the red pw_wrong message and leave the dialog
        // open.
        for (String pin : new String[]{"", "4321"}) {
            ((EditText) dialog.findViewById(R.id.etPW_1)).setText(pin);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(mActivity.getString(R.string.pw_wrong), result.getText().toString());
            assertEquals(Color.RED, result.getCurrentTextColor());
            assertTrue(dialog.isShowing());
        }
        ((EditText) dialog.findViewById(R.id.etPW_1)).setText(Host.DT305_PIN);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Within 3000 ms the unpair completes: the pairing is removed, Q is the last request, and
        // ConnectActivity opens without the logo.
        idle(3000);
        assertNull(preferences().getString("DEVICE_ADDRESS", null));
        assertNull(preferences().getString("PIN_CODE", null));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("show_logo", true));
        assertEquals("Q", mDevice.received.get(mDevice.received.size() - 1));
        assertEquals("DISCONNECTED", text(R.id.tvConnectionStatus));
    }

    @Test
    public void backAsksBeforeExit() {
        Host.setUp(true);
        start(Host.dt205(), "");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Do you want to exit this app ?", latestMessage());
        // The first back press only asks; choosing the negative button keeps the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(mActivity.isFinishing());
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, 3000 ms is enough for Q to be sent and DISCONNECTED shown,
        // with the activity finishing.
        idle(3000);
        assertTrue(mActivity.isFinishing());
        assertEquals("Q", mDevice.received.get(mDevice.received.size() - 1));
        assertEquals("DISCONNECTED", text(R.id.tvConnectionStatus));
    }

    @Test
    public void aboutShowsVersionsFirmwareAndContinuationCode() {
        Host.setUp(true);
        start(Host.dt205(), "");
        mActivity.onAboutClicked(null);
        // The sections are joined by blank lines. The firmware value comes from the Gv answer
        // R1.0.5,M2.3, and the continuation code is Host's ANDROID_ID upper-cased.
        assertEquals("APP Version: V1.1.0\r\n\r\nSDK Version: V1.0.5\r\n\r\nFirmware Version: R1.0.5 M2.3"
                + "\r\n\r\nContinuation Code: 8C3F2A91D04E7B65", latestMessage());
    }

    @Test
    public void testButtonReadsTheFirmwareAgain() {
        Host.setUp(true);
        start(Host.dt205(), "");
        mDevice.received.clear();
        mActivity.onTestClicked(null);
        idle(100);
        // The test button repeats only the firmware read, Gv.
        assertEquals(Arrays.asList("Gv"), mDevice.received);
    }
}
