/*
 * Runs the Bluetooth LE side of the library: a scan fills a list adapter with the devices found,
 * and a GATT link to one chosen device carries CashDrawerTrigger's requests and notifications.
 * CashDrawerTrigger.connect calls connect here, which stores that trigger; each GATT callback is
 * then forwarded to it. A successful connection leads to service discovery, then notifications are
 * enabled on the trigger characteristic, and only then does write accept data. A disconnect clears
 * the characteristic, so writes fail until the next discovery finishes.
 */
package obverix.CashDrawerTriggerLibrary;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import obverix.CashDrawerTriggerLibrary.base.tools.GLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*******************************************************************************
 *  <p>Class:BLEConnectionService
 *  <p>
 *  <p>Scans for cash-drawer triggers and owns the GATT link to one of them. Each link event is
 *  handed on to the CashDrawerTrigger that opened the link.
 */
public class BLEConnectionService extends Service {
    private static final String TAG = "BLEConnectionService";
    /**
     * The trigger's GATT service, its characteristic (requests are written to it, replies and
     * events come as its notifications) and the client configuration descriptor.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new BleBinder();
    /**
     * Must be set before scanning starts, because the scan callback calls it without a null check.
     */
    private BaseLeDeviceAdapter mLeDeviceAdapter;
    /**
     * Receives every GATT callback and must be set through connect before any link event can
     * arrive.
     */
    private CashDrawerTrigger mCashDrawerTrigger;
    /**
     * Kept so that reconnect can open the link again without being given the device.
     */
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Non-null only from service discovery until the next state change that is not CONNECTED, so
     * write treats it as the sign that the link is ready.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    public class BleBinder extends Binder {
        public BLEConnectionService getService() {
            return BLEConnectionService.this;
        }
    }

    /**
     * Rows of scanned devices; the subclass draws them. mLeDevices and mLeDeviceRssi stay aligned.
     */
    public static abstract class BaseLeDeviceAdapter extends BaseAdapter {
        protected final LayoutInflater mInflator;
        protected final List<BluetoothDevice> mLeDevices = new ArrayList<>();
        protected final List<Integer> mLeDeviceRssi = new ArrayList<>();

        public BaseLeDeviceAdapter(LayoutInflater pInflater) {
            mInflator = pInflater;
        }

        /**
         * Adds a device, or updates its RSSI when it is listed already.
         */
        void addDevice(BluetoothDevice pDevice, int pRssi) {
            // BluetoothDevice equality compares addresses, so a device scanned again keeps one
            // row: results at -60 and then -48 leave a single entry with RSSI -48.
            int index = mLeDevices.indexOf(pDevice);
            if (index < 0) {
                mLeDevices.add(pDevice);
                mLeDeviceRssi.add(pRssi);
            } else {
                mLeDeviceRssi.set(index, pRssi);
            }
        }

        /**
         * Both lists are cleared together so that a position still means the same device in each.
         */
        public void clear() {
            mLeDevices.clear();
            mLeDeviceRssi.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setLeDeviceAdapter(BaseLeDeviceAdapter pAdapter) {
        mLeDeviceAdapter = pAdapter;
    }

    public BaseLeDeviceAdapter getLeDeviceAdapter() {
        return mLeDeviceAdapter;
    }

    public BluetoothDevice getDeviceFromLeDeviceList(int pPosition) {
        // Reads the adapter's list directly, so the position must lie within getCount.
        return mLeDeviceAdapter.mLeDevices.get(pPosition);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        // On hardware without Bluetooth the adapter is null, which checkBlePermission tests for.
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Checks that a scan can run.
     *
     * @return true when the location permission is granted and Bluetooth is on
     */
    public boolean checkBlePermission() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // The permission is checked first, and the adapter is only used once it is known to be
        // non-null.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && adapter != null && adapter.isEnabled();
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scanners report the same device many times; addDevice turns those repeats into RSSI
            // updates.
            mLeDeviceAdapter.addDevice(result.getDevice(), result.getRssi());
            mLeDeviceAdapter.notifyDataSetChanged();
        }
    };

    public void scanLeDevice(boolean pEnable) {
        // With Bluetooth off there is no scanner, so call checkBlePermission before this.
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        if (pEnable) {
            scanner.startScan(mScanCallback);
        } else {
            // Stopping needs the same callback object that started the scan, which is why it is
            // kept in a field.
            scanner.stopScan(mScanCallback);
        }
    }

    //region [ GATT link ]
    void connect(CashDrawerTrigger pTrigger, BluetoothDevice pDevice) {
        // A later connect replaces the trigger, and from then on only the new one receives events.
        mCashDrawerTrigger = pTrigger;
        mDevice = pDevice;
        reconnect();
    }

    /**
     * Opens the link to the last device again.
     */
    public void reconnect() {
        if (mBluetoothGatt != null) {
            // The old GATT object is closed first so that callbacks from the earlier link stop
            // arriving.
            mBluetoothGatt.close();
        }
        GLog.d(TAG, "connect " + mDevice.getAddress());
        // autoConnect false makes one direct attempt; its result arrives in
        // onConnectionStateChange.
        mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
    }

    void disconnect() {
        if (mBluetoothGatt != null) {
            // The GATT object stays open, so reconnect can close it and open the link again.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Writes a request to the characteristic.
     *
     * @return false when the link is not ready
     */
    boolean write(byte[] pBytes) {
        // A local copy is taken because the GATT callback thread can set the field to null between
        // the check and its use.
        BluetoothGattCharacteristic characteristic = mCharacteristic;
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(pBytes);
        // A false result, such as when another GATT operation is still running, makes
        // CashDrawerTrigger report the request as failed.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state other than CONNECTED counts as lost, and status is not looked at.
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            // The trigger is told in both cases; it drops its queue and any partial frame.
            mCashDrawerTrigger.onConnectionStateChanged(connected);
            if (connected) {
                gatt.discoverServices();
            } else {
                // After this, write returns false until services are discovered again.
                mCharacteristic = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the service the link stays up, but mCharacteristic stays null, so every
            // write fails.
            if (service == null) {
                GLog.e(TAG, "No cash-drawer trigger service on " + gatt.getDevice().getAddress());
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // Enabling takes two steps: the local flag, then writing the client configuration
            // descriptor on the device.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Set before the descriptor write, so requests can be written as soon as notifications
            // are being switched on.
            mCharacteristic = characteristic;
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; the trigger is told that notifications are enabled.
            mCashDrawerTrigger.onNotificationEnabled();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification may hold part of a frame or several frames; the trigger joins and
            // splits them at CR.
            mCashDrawerTrigger.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mCashDrawerTrigger.onRemoteRssi(rssi);
        }
    };
    //endregion
}
