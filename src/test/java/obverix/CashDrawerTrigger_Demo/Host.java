/*
 * Sets up the phone side each test needs before an activity starts, and makes the two devices the
 * tests use. setUp starts BLEConnectionService and registers its binder, so a bindService with
 * that intent receives it. It also grants location and phone-state permissions if asked, turns the
 * adapter and the BLE feature on, and fixes ANDROID_ID. Each call to dt205 or dt305 puts a new
 * device in range; only the DT305 carries a PIN.
 */
package obverix.CashDrawerTrigger_Demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import obverix.CashDrawerTriggerLibrary.BLEConnectionService;
import obverix.standin.CashDrawerTriggerDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part a phone plays for the app under Robolectric: the bound service, granted permissions,
 * Bluetooth on, the BLE feature and an ANDROID_ID. Shared by the start and the tests.
 */
public class Host {
    public static final String DT205_ADDRESS = "00:11:22:33:44:55";
    public static final String DT305_ADDRESS = "00:11:22:33:44:66";
    public static final String DT305_PIN = "1234";

    public static BLEConnectionService setUp(boolean pGrantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        BLEConnectionService service = Robolectric.setupService(BLEConnectionService.class);
        Intent intent = new Intent(app, BLEConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BLEConnectionService.class), service.onBind(intent));
        if (pGrantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        }
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The about test in MainActivityTest expects this value, upper-cased, as the continuation
        // code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8c3f2a91d04e7b65");
        return service;
    }

    public static CashDrawerTriggerDevice dt205() {
        // A null PIN and a name that does not start with DT305 mean this device answers without a
        // login.
        return new CashDrawerTriggerDevice("DT205-0A1", DT205_ADDRESS, null, -60);
    }

    public static CashDrawerTriggerDevice dt305() {
        return new CashDrawerTriggerDevice("DT305-0B2", DT305_ADDRESS, DT305_PIN, -70);
    }
}
