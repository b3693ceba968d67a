package obverix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the cash-drawer trigger hardware, played over Robolectric's Bluetooth shadows. It
 * advertises its name, address and RSSI to a scan, accepts the GATT link, answers each GNet
 * request from its own state, and sends the drawer's events. Its public methods are what a person
 * at the counter does to the real device.
 */
public class CashDrawerTriggerDevice {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String mAddress;
    private final String mPin;
    private final boolean mNeedsLogin;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every request received, as its command code followed by its data.
     */
    public final List<String> received = new ArrayList<>();

    private int mRssi;
    private boolean mDrawerOpen;
    private boolean mOpenTooLong;
    private boolean mSensorTypeB;
    private boolean mSensorOn = true;
    private boolean mAlarmOn = true;
    private boolean mLoggedIn;
    private int mOpenings;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * Puts a device in range. Bluetooth must be on.
     */
    public CashDrawerTriggerDevice(String pName, String pAddress, String pPin, int pRssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        mAddress = pAddress;
        mPin = pPin;
        mNeedsLogin = pName.startsWith("DT305");
        mRssi = pRssi;
        device = adapter.getRemoteDevice(pAddress);
        shadowOf(device).setName(pName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, pRssi, 0));
    }

    private void accept(BluetoothGatt pGatt) {
        ShadowBluetoothGatt shadow = shadowOf(pGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setRssi(mRssi);
        mGatt = pGatt;
        mCharacteristic = characteristic;
        mApp = shadow.getGattCallback();
        mLoggedIn = false;
        shadow.setGattCallback(new Link(mApp));
        mHandler.post(() -> shadow.notifyConnection(mAddress));
    }

    /**
     * Sits between the app's callback and the shadow: hands every event on and answers writes.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mAppCallback;

        Link(BluetoothGattCallback pAppCallback) {
            mAppCallback = pAppCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mAppCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue();
            mHandler.post(() -> answer(request));
        }
    }

    private void answer(byte[] pRequest) {
        char code = (char) pRequest[1];
        String data = new String(pRequest, 2, pRequest.length - 3, StandardCharsets.US_ASCII);
        received.add(code + data);
        if (mNeedsLogin && !mLoggedIn && code != 'L') {
            send("NLogin first");
            return;
        }
        switch (code) {
            case 'L':
                mLoggedIn = data.equals(mPin);
                send(mLoggedIn ? "A" : "NWrong PIN");
                break;
            case 'Q':
                mLoggedIn = false;
                send("A");
                break;
            case 'G':
                String value = status(data);
                send(value == null ? "NUnknown item" : "A" + data + value);
                break;
            case 'S':
                send(set(data) ? "A" : "NBad setting");
                break;
            case 'O':
                mOpenings++;
                mDrawerOpen = true;
                send("A");
                send("E1");
                break;
            case 'W':
                send("A");
                break;
            default:
                send("NUnknown command");
        }
    }

    private String status(String pItem) {
        switch (pItem) {
            case "a":
                return String.valueOf(mOpenings);
            case "v":
                return "R1.0.5,M2.3";
            case "d":
                return !mSensorOn ? "3" : !mDrawerOpen ? "0" : mOpenTooLong ? "2" : "1";
            case "t":
                return mSensorTypeB ? "B" : "A";
            case "s":
                return mSensorOn ? "1" : "0";
            case "l":
                return mAlarmOn ? "1" : "0";
        }
        return null;
    }

    private boolean set(String pSetting) {
        if (pSetting.length() != 2) {
            return false;
        }
        char value = pSetting.charAt(1);
        switch (pSetting.charAt(0)) {
            case 't':
                mSensorTypeB = value == 'B';
                return value == 'A' || value == 'B';
            case 's':
                mSensorOn = value == '1';
                return value == '0' || value == '1';
            case 'l':
                mAlarmOn = value == '1';
                return value == '0' || value == '1';
        }
        return false;
    }

    /**
     * Sends one package (code and data) to the app as a notification.
     */
    private void send(String pPackage) {
        byte[] bytes = ("\u0002" + pPackage + "\r").getBytes(StandardCharsets.US_ASCII);
        mCharacteristic.setValue(bytes);
        mApp.onCharacteristicChanged(mGatt, mCharacteristic, bytes);
    }

    public boolean isDrawerOpen() {
        return mDrawerOpen;
    }

    /**
     * The cashier pushes the drawer shut.
     */
    public void closeDrawer() {
        mDrawerOpen = false;
        mOpenTooLong = false;
        send("E0");
    }

    /**
     * The drawer stays open too long: the alert, then a reminder.
     */
    public void leaveOpenTooLong() {
        mDrawerOpen = true;
        mOpenTooLong = true;
        send("E2");
        send("E3");
    }

    /**
     * The phone is carried nearer or farther: the RSSI the link reads from now on.
     */
    public void moveTo(int pRssi) {
        mRssi = pRssi;
        shadowOf(mGatt).setRssi(pRssi);
    }

    /**
     * The link drops, as when the device loses power.
     */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mAddress);
    }
}
