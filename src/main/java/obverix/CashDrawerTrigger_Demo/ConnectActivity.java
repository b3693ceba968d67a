/*
 * Shows the BLE devices that a bound BLEConnectionService finds. On a tap, it asks for a PIN typed
 * twice; when both entries match, it stores the device address and PIN in SharedPreferences and
 * hands the device to MainActivity. The switch starts and stops scanning through the service, and
 * the service fills the adapter built here. On creation, a stored address skips the list and
 * forwards straight to MainActivity, and a random UUID is stored when none exists yet. The service
 * reference is set only between the connect and disconnect callbacks.
 */
package obverix.CashDrawerTrigger_Demo;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import obverix.CashDrawerTriggerLibrary.BLEConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConnectActivity extends AppCompatActivity {
    /**
     * Request code shared by requestNeededPermissions and onRequestPermissionsResult, which leaves
     * any other code to the superclass.
     */
    private final int MY_PERMISSIONS_REQUEST = 0x58;
    ListView lvDevices;
    LinearLayout llInitialScene;
    TextView tvVersion;
    Switch switchBT;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the list click handler
     * dereferences it without a check.
     */
    private BLEConnectionService m_BleConn;
    /**
     * Built in initialConnectAdapter during onCreate and handed to the service in
     * onServiceConnected. That callback is delivered on the main thread after onCreate returns, so
     * the adapter already exists by then. The switch listener's delayed clear also empties it.
     */
    private BLEConnectionService.BaseLeDeviceAdapter m_ConnectAdapter;
    public ServiceConnection m_oServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // After the next line the service holds this activity's adapter, so the list view ends
            // up showing the adapter built in initialConnectAdapter.
            m_BleConn = ((BLEConnectionService.BleBinder) service).getService();
            m_BleConn.setLeDeviceAdapter(m_ConnectAdapter);
            lvDevices.setAdapter(m_BleConn.getLeDeviceAdapter());
            Log.d("ContentValues", "on Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m_BleConn = null;
            Log.d("ContentValues", "on Service Disconnected");
        }
    };
    AdapterView.OnItemClickListener m_lvOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes the service's device list, which backs the adapter rows. If the
            // switch was on, unchecking it fires mOnCheckedChangeListener, which stops scanning
            // and clears the list one second later.
            final BluetoothDevice device = m_BleConn.getDeviceFromLeDeviceList(i);
            switchBT.setChecked(false);

            final View dialogView = LayoutInflater.from(ConnectActivity.this).inflate(R.layout.alertdialog_enterpin, null);
            final EditText etPW_1 = dialogView.findViewById(R.id.etPW_1);
            final EditText etPW_2 = dialogView.findViewById(R.id.etPW_2);
            final TextView tvCheckResult = dialogView.findViewById(R.id.tvCheckResult);
            final CheckBox box = dialogView.findViewById(R.id.cbUseCC);
            final EditText etContinuationCode = dialogView.findViewById(R.id.etContinuationCode);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true)
                        etContinuationCode.setVisibility(View.VISIBLE);
                    else
                        etContinuationCode.setVisibility(View.INVISIBLE);
                }
            });

            etPW_2.setVisibility(View.VISIBLE);
            etContinuationCode.setVisibility(View.INVISIBLE);
            tvCheckResult.setText("");

            AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
            builder.setTitle("Notice");
            builder.setView(dialogView);

            // Both buttons get null listeners here. The positive one is replaced in onShow so that
            // a mismatch keeps the dialog open instead of closing it on click, and
            // setCancelable(false) stops the back key from closing it.
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Confirm", null);
            builder.setCancelable(false);

            final AlertDialog alert = builder.create();

            //for confirm button
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton has a button to return only once the dialog is shown, which is why
                    // the listener is attached inside onShow.
                    Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String strPW_1 = etPW_1.getText().toString();
                            String strPW_2 = etPW_2.getText().toString();
                            // Example: 1234 and 1234 saves the address and PIN 1234, starts
                            // MainActivity and finishes this activity. 1234 and 1243 only turns
                            // the result text red and leaves the dialog open. Two empty fields
                            // also count as a match.
                            if (strPW_1.equals(strPW_2)) {
                                tvCheckResult.setText(getResources().getString(R.string.pw_consistent));
                                tvCheckResult.setTextColor(Color.GREEN);
                                alert.dismiss();

                                Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
                                intent.putExtra(getResources().getString(R.string.passedDevice), device);
                                // loadSharedPreferences reads this stored address on the next
                                // launch and skips the list.
                                saveSharedPreference(SHARED_PREF_COLUMN_DEVICE_ADDRESS, device.getAddress());
                                saveSharedPreference(SHARED_PREF_COLUMN_BONDED_PINCODE, strPW_1);
                                // 將裝置傳給後面的 MainActivity
                                ConnectActivity.this.startActivity(intent);
                                //另外結束掉現有的 ConnectActivity
                                ConnectActivity.this.finish();
                            } else {
                                tvCheckResult.setTextColor(Color.RED);
                                tvCheckResult.setText(getResources().getString(R.string.pw_inconsistent));
                            }
                        }
                    });
                }
            });
            alert.show();
        }
    };
    private final String SHARED_PREF_NAME = "CASH_GRAWER_TRIGGER";
    private final String SHARED_PREF_COLUMN_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private final String SHARED_PREF_COLUMN_BONDED_PINCODE = "PIN_CODE";
    private final String SHARED_PREF_COLUMN_MOBILE_UUID = "MOBILE_UUID";
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Without the service or permission nothing happens, but the switch keeps the state the
            // user set.
            boolean result = m_BleConn != null && m_BleConn.checkBlePermission();

            if (result == true) {
                if (isChecked == true) {
                    m_BleConn.scanLeDevice(true);
                } else {
                    m_BleConn.scanLeDevice(false);

                    // The Handler binds to the current looper, and this listener runs on the UI
                    // thread. Because the clear is posted 1000 ms after the scan stops, rows stay
                    // visible for that second.
                    Handler mHandle = new Handler();
                    Runnable mRun = new Runnable() {
                        @Override
                        public void run() {
                            m_ConnectAdapter.clear();
                            m_ConnectAdapter.notifyDataSetChanged();
                        }
                    };
                    mHandle.postDelayed(mRun, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        //check if ble is supported on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() does not return, so on a device without BLE the binding, view setup and
            // preference checks below still run.
            new MessageBox(this, "System Information", "BLE is not supported on this device.", false);
            finish();
        }

        //bind service
        Intent bindIntent = new Intent(this, BLEConnectionService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbindService is
        // in onDestroy.
        bindService(bindIntent, m_oServiceConn, Context.BIND_AUTO_CREATE);

        //register listener
        llInitialScene = findViewById(R.id.llInitialScene);
        tvVersion = findViewById(R.id.tvVersion);

        switchBT = findViewById(R.id.switchBT);
        switchBT.setOnCheckedChangeListener(mOnCheckedChangeListener);
        lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setOnItemClickListener(m_lvOnItemClick);

        requestNeededPermissions();

        /* 初始化藍芽 listView adapter */
        initialConnectAdapter();
        // Runs after binding and may finish this activity at once when an address is stored;
        // onDestroy then unbinds the service.
        loadSharedPreferences();
        getVersion();

        //當邏輯判斷為初次進入此Activity時會為true，自行判斷是否需要秀出 Logo
        boolean isAppLaunch = getIntent().getBooleanExtra(getResources().getString(R.string.show_logo), true);
        //利用 handler + runnable 延遲隱藏 Logo
        if (isAppLaunch) {
            long SPLASH_DISPLAY_LENGTH = 1000; //1s後執行runable中的實體
            // The action bar stays hidden while the splash layout covers the screen, and the
            // runnable restores both after SPLASH_DISPLAY_LENGTH milliseconds.
            getSupportActionBar().hide();
            llInitialScene.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().show();
                    llInitialScene.setVisibility(View.GONE);
                }
            }, SPLASH_DISPLAY_LENGTH);
        }
    }

    @Override
    protected void onDestroy() {
        //unbind service
        unbindService(m_oServiceConn);
        super.onDestroy();
    }

    private void initialConnectAdapter() {
        LayoutInflater mInflator = LayoutInflater.from(this);
        // Only the row view is supplied here. It reads the inherited mLeDevices and mLeDeviceRssi
        // at the same position, so both lists must keep the same length and order.
        m_ConnectAdapter = new BLEConnectionService.BaseLeDeviceAdapter(mInflator) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ConnectViewHolder holder;
                // A recycled row carries its ConnectViewHolder in its tag, so findViewById runs
                // only when a new row is inflated.
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.listitem_device, null);
                    holder = new ConnectViewHolder();
                    holder.tvConnectDeviceName = convertView.findViewById(R.id.device_name);
                    holder.tvConnectDeviceRssi = convertView.findViewById(R.id.device_rssi);
                    holder.tvConnectDeviceAddress = convertView.findViewById(R.id.device_address);
                    convertView.setTag(holder);
                } else {
                    holder = (ConnectViewHolder) convertView.getTag();
                }
                BluetoothDevice btDevice = mLeDevices.get(position);
                int rssi = mLeDeviceRssi.get(position);
                final String strDeviceName = btDevice.getName();
                // A null or empty device name shows as Unknown Device; the address and RSSI are
                // set on every row.
                if (strDeviceName != null && strDeviceName.length() > 0)
                    holder.tvConnectDeviceName.setText(strDeviceName);
                else
                    holder.tvConnectDeviceName.setText("Unknown Device");

                holder.btDevice = btDevice;
                holder.tvConnectDeviceAddress.setText(btDevice.getAddress());
                holder.tvConnectDeviceRssi.setText("RSSI: " + String.valueOf(rssi));
                return convertView;
            }
        };
    }

    private class ConnectViewHolder {
        TextView tvConnectDeviceName;
        TextView tvConnectDeviceAddress;
        TextView tvConnectDeviceRssi;
        BluetoothDevice btDevice;
    }

    private void getVersion() {
        String versionName = "";
        String msgSignLib = "";
        try {
            // If the package lookup fails, setText is skipped and the version text keeps its value
            // from the layout.
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            msgSignLib = "APP v" + versionName + ", SDK v1.0.5";
            tvVersion.setText(msgSignLib);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //runtime ask phone permission
    public void requestNeededPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();
        int permissionCheck = 0;

        // Below API 23 nothing is requested. Only permissions not yet granted are collected and
        // asked for in one request, and the rationale calls' results are discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                //沒有要求權限
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                //沒有要求權限
                permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
            }

            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // results are not acted on
                for (int grantResult : grantResults) {
                }
            }
            break;
            default:
                // Request codes other than MY_PERMISSIONS_REQUEST are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        // A null address means no device has been chosen yet, so the list stays on screen.
        String macAddress = settings.getString(SHARED_PREF_COLUMN_DEVICE_ADDRESS, null);

        //generate uuid if not exists.
        String uuid = settings.getString(SHARED_PREF_COLUMN_MOBILE_UUID, null);
        if (uuid == null) {
            // The UUID is created only when none is stored, so later launches read back the same
            // value.
            uuid = UUID.randomUUID().toString();
            saveSharedPreference(SHARED_PREF_COLUMN_MOBILE_UUID, uuid);
        }

        if (macAddress != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            // getRemoteDevice builds a BluetoothDevice from the stored address without scanning; a
            // string that is not a valid Bluetooth address makes it throw
            // IllegalArgumentException.
            BluetoothDevice btDevice = bluetoothManager.getAdapter().getRemoteDevice(macAddress);

            // 再將此參數傳給後方的 MainActivity
            Intent data = new Intent(this, MainActivity.class);
            data.putExtra(getResources().getString(R.string.passedDevice), btDevice);
            startActivity(data);
            finish();
        }
    }

    private void saveSharedPreference(String key, String value) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Each call opens a new editor for one key; commit() writes synchronously, and its boolean
        // result is ignored.
        editor.putString(key, value).commit();
    }
}
