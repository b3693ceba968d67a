/*
 * Shows one paired cash drawer trigger and lets the user open the drawer, read its state, change
 * its sensor and alarm settings, and unpair it. The Bluetooth device comes in the launching
 * Intent. Binding BLEConnectionService creates a CashDrawerTrigger that connects to that device
 * and reports through the callback listener. Most callbacks post a Message to m_handler, which
 * updates the views and advances a step counter that drives a chain of delayed queries run when
 * notifications are enabled. The switch listeners send settings only after that chain has
 * finished, and the chosen RSSI threshold and pairing PIN are kept in SharedPreferences.
 */
package obverix.CashDrawerTrigger_Demo;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import obverix.CashDrawerTriggerLibrary.BLEConnectionService;
import obverix.CashDrawerTriggerLibrary.CashDrawerStatus;
import obverix.CashDrawerTriggerLibrary.CashDrawerTrigger;
import obverix.CashDrawerTriggerLibrary.ConvertTools;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";
    /**
     * Every preference read and write in this activity uses this file name, so the unpair dialog
     * and onCreate see the same address, PIN and RSSI entries.
     */
    private final String SHARED_PREF_NAME = "CASH_GRAWER_TRIGGER";
    private final String SHARED_PREF_COLUMN_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private final String COMMAND_NAME_DT305LOGIN = "DT305Login";
    private final String SHARED_PREF_COLUMN_BONDED_PINCODE = "PIN_CODE";
    private final String SHARED_PREF_COLUMN_SEEKBAR_RSSI = "RSSI_CURRENT";
    /**
     * Action sent by changeUIStatus when an alarm starts; the receiver listens for it only while
     * the activity is paused.
     */
    private final String BROADCAST_ALARM = "cash.drawer.trigger.broadcast.action.alarm";

    private ImageButton imbtnDrawer, imbtnUnpair;
    private TextView tvConnectionStatus, tvDeviceName, tvRomVersion, tvAppVersion;
    private SeekBar sbRssiSetting;
    private Switch swSensorType, swSensorEnabled, swAlarmEnable;
    private Animation animAlpha;
    private BLEConnectionService m_BleConn;
    private CashDrawerTrigger cashDrawerTrigger;

    /**
     * Controls whether a DISCONNECTED event schedules a reconnect; it is set in onCreate and
     * cleared before every deliberate logout and disconnect.
     */
    private boolean m_bIsAutoReconnect;
    /**
     * Index into the start-up query chain; each handled reply increments it and calls
     * checkDeviceSetting, which sends the query for the new index.
     */
    private int m_iInitializeStep;
    private String m_szRomVer, m_szAppVer, m_szSdkVer, szDeviceAddress, szStoredPW;
    private MyBroadcastReceiver receiver = null;
    private boolean m_bIsReceiverRegistered;
    private BluetoothDevice m_btDevice = null;

    /**
     * Seek bar progress used as a distance threshold: a reading must be above -(value) - 50 dBm to
     * open the drawer, so 50 means above -100.
     */
    private int m_iRssiValue = 50;
    /**
     * False once a switch has sent a changed setting; the next general success reply on a device
     * whose name does not start with DT305 commits the change and sets it back to true.
     */
    private boolean m_bIsUpdatedSetting = true;
    /**
     * True while the start-up chain runs, so setChecked calls made from device replies do not fire
     * the switch listeners' write commands.
     */
    private boolean initialSetting = true;

    private SoundPool soundPool;
    /**
     * SoundPool sample IDs from load, plus the stream ID returned by play, which stop needs to end
     * the looping alert.
     */
    private int SOUND_ALERT, SOUND_OPEN, SOUND_ALERT_PLAYING;

    private String szDeviceName;

    //region [ 顯示裝置設定資訊 ]
    SeekBar.OnSeekBarChangeListener m_OnDistanceChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The progress is stored as a string because onCreate reads it back with getString and
            // parses it, falling back to 50.
            saveSharedPreference(SHARED_PREF_COLUMN_SEEKBAR_RSSI, String.valueOf(progress));
            m_iRssiValue = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    //endregion

    View.OnLongClickListener m_OnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Reuses the PIN entry layout and hides the second PIN field and the continuation code
            // controls, so only one PIN is asked for.
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.alertdialog_enterpin, null);
            final TextView tvMessage = view.findViewById(R.id.tvMessage);
            final EditText etPW_1 = view.findViewById(R.id.etPW_1);
            final EditText etPW_2 = view.findViewById(R.id.etPW_2);
            final TextView tvCheckResult = view.findViewById(R.id.tvCheckResult);
            final CheckBox cbUseCC = view.findViewById(R.id.cbUseCC);
            final EditText etContinuationCode = view.findViewById(R.id.etContinuationCode);
            tvMessage.setText(R.string.pw_unpairing_message);
            etPW_2.setVisibility(View.GONE);
            cbUseCC.setVisibility(View.GONE);
            etContinuationCode.setVisibility(View.GONE);
            tvCheckResult.setText("");

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Notice");
            builder.setView(view);
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Confirm", null);
            builder.setCancelable(false);
            final AlertDialog alert = builder.create();
            // The positive button's listener is attached in onShow through getButton, which
            // replaces the default one that would dismiss the dialog; a wrong PIN therefore leaves
            // it open with an error message.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String szPIN = etPW_1.getText().toString();
                            SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                            // Compares against the PIN loaded in onCreate; if no PIN was stored,
                            // that value is the default string from getString.
                            if (szPIN.equals(szStoredPW)) {
                                tvCheckResult.setTextColor(Color.GREEN);
                                alert.dismiss();
                                // Removing the saved address and PIN means the next connect screen
                                // starts without a paired device.
                                preferences.edit().remove(SHARED_PREF_COLUMN_DEVICE_ADDRESS).commit();
                                preferences.edit().remove(SHARED_PREF_COLUMN_BONDED_PINCODE).commit();
                                // Cleared before logout and disconnect so the DISCONNECTED event
                                // that follows does not schedule a reconnect.
                                m_bIsAutoReconnect = false;
                                cashDrawerTrigger.logout();
                                cashDrawerTrigger.disconnect();
                                Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                                // Opens the connect screen with the show-logo extra set to false,
                                // then finishes this activity so Back does not return to the
                                // unpaired device.
                                intent.putExtra(getResources().getString(R.string.show_logo), false);
                                startActivity(intent);
                                finish();
                            } else {
                                tvCheckResult.setTextColor(Color.RED);
                                tvCheckResult.setText(getResources().getString(R.string.pw_wrong));
                            }
                        }
                    });
                }
            });
            alert.show();
            return false;
        }
    };

    //region [ <開關事件> - 開關型態 ]
    CompoundButton.OnCheckedChangeListener m_OnTypeChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean type) {
            // The switch checked state maps to sensor type B and unchecked to type A, the same
            // mapping onDidGetSensorType uses when it reads the type back.
            if (!initialSetting) {
                if (type)
                    cashDrawerTrigger.setSensorType(CashDrawerTrigger.SensorType.SensorType_B);
                else
                    cashDrawerTrigger.setSensorType(CashDrawerTrigger.SensorType.SensorType_A);
                m_bIsUpdatedSetting = false;
            }
        }
    };
    //endregion

    //region [ <開關事件> - 開關感測器 ]
    CompoundButton.OnCheckedChangeListener m_OnSensorEnabledChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enable) {
            if (!initialSetting) {
                // Turning the sensor on enables the other two switches and reads sensor and alarm
                // status again so their positions follow the device.
                if (enable) {
                    cashDrawerTrigger.setSensorStatus(true);
                    swSensorType.setEnabled(true);
                    swAlarmEnable.setEnabled(true);
                    cashDrawerTrigger.getSensorStatus();
                    cashDrawerTrigger.getAlarmStatus();
                } else {
                    cashDrawerTrigger.setSensorStatus(false);
                    swSensorType.setEnabled(false);
                    swAlarmEnable.setEnabled(false);
                }
                m_bIsUpdatedSetting = false;
            }
        }
    };

    //endregion
    //region [ <開關事件> - 開關提醒 ]
    CompoundButton.OnCheckedChangeListener m_OnAlarmChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enable) {
            if (!initialSetting) {
                // Devices whose name starts with DT205 have no separate alarm command, so the
                // alarm switch drives the sensor status instead; onCreate hides the sensor switch
                // for them.
                if (szDeviceName != null && szDeviceName.startsWith("DT205"))
                    cashDrawerTrigger.setSensorStatus(enable);
                else
                    cashDrawerTrigger.setAlarmStatus(enable);

                m_bIsUpdatedSetting = false;
            }
        }
    };
    //endregion

    //region [ <點選事件> - 點按錢櫃影像 ]
    View.OnClickListener m_OnDrawerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap first reads the RSSI, whose callback decides whether to open the drawer, and
            // then reads the drawer status to refresh the image.
            if (m_btDevice != null) {
                cashDrawerTrigger.getBleRssi();
                cashDrawerTrigger.getCashDrawerStatus();
            }
        }
    };
    //endregion

    //region [ <服務連接> - 監聽BLE Service 連接變化 ]
    public ServiceConnection m_oServiceConn = new ServiceConnection() {
        // Service 連接時呼叫
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The trigger is rebuilt on every bind and set to null on unbind, so the listeners and
            // handler steps that call it expect the service to be bound.
            m_BleConn = ((BLEConnectionService.BleBinder) service).getService();
            cashDrawerTrigger = new CashDrawerTrigger(MainActivity.this, m_BleConn);
            // Connects to the device passed in the launching Intent; the connection and
            // notification events then reach mCashDrawerTriggerCallbackListener.
            cashDrawerTrigger.connect(m_btDevice);
            cashDrawerTrigger.setCashDrawerTriggerCallbackListener(mCashDrawerTriggerCallbackListener);
            Log.d(TAG, "on Service Connected");
        }

        // Service 斷開時呼叫
        @Override
        public void onServiceDisconnected(ComponentName className) {
            m_BleConn = null;
            cashDrawerTrigger = null;
            Log.d(TAG, "on Service Disconnected");
        }
    };
    //endregion

    //region [ <CashDrawerTrigger相關> - CashDrawerTriggerCallbackListener ]
    private CashDrawerTrigger.CashDrawerTriggerCallbackListener mCashDrawerTriggerCallbackListener = new CashDrawerTrigger.CashDrawerTriggerCallbackListener() {
        //region [ 指令執行結果回覆 ]
        @Override
        public void onDidGeneralSuccess(String command) {
            // For devices whose name does not start with DT305, any successful command after a
            // switch change commits the pending settings with updateSettingChanges.
            if (!m_bIsUpdatedSetting) {
                if (szDeviceName == null || !szDeviceName.startsWith("DT305")) {
                    cashDrawerTrigger.updateSettingChanges();
                    m_bIsUpdatedSetting = true;
                }
            }
            // Only a success for the DT305 login command advances the start-up chain, which moves
            // dt305InitialSetting from login to the firmware query.
            if (command == COMMAND_NAME_DT305LOGIN) {
                Message message = new Message();
                message.what = CMD_GENERAL_SUCCESS;
                message.obj = true;
                m_handler.sendMessage(message);
            }
            Log.d(TAG, command + " is executed successful.");
        }

        @Override
        public void onDidGeneralError(String command, String error) {
            Log.d(TAG, command + " is executed failed. Error: " + error);
        }

        @Override
        public void onDidPolling(String component, String version) {
            // Did Polling
        }
        //endregion

        //region [ <指令回傳事件> - 取得裝置狀態值 ]
        @Override
        public void onDidGetSensorStatus(boolean enabled) {
            Message message = new Message();
            message.what = CMD_GET_SENSOR_ENABLE;
            message.obj = enabled;
            m_handler.sendMessage(message);
        }

        @Override
        public void onDidGetAlarmStatus(boolean enabled) {
            Message message = new Message();
            message.what = CMD_GET_ALARM_ENABLE;
            message.obj = enabled;
            m_handler.sendMessage(message);
        }

        @Override
        public void onDidGetBleRssi(int rssi) {
            Log.d(TAG, "onDidGetBleRssi: " + rssi);
            // Example with the default 50: threshold is -100, so -80 opens the drawer and -105
            // shows the distance message. With 0 the threshold becomes -50.
            if (rssi > ((m_iRssiValue * -1) - 50)) {
                cashDrawerTrigger.triggerToOpenDrawer();
            } else {
                new MessageBox(MainActivity.this, null, "Distance is too far.", true);
            }
        }

        @Override
        public void onDidGetAlarmTimeout(int timeout) {
            // Did Get Alarm Timeout
        }

        @Override
        public void onDidGetCashDrawerStatus(@NonNull CashDrawerStatus obj) {
            Message message = new Message();
            message.what = CMD_GET_CASH_DRAWER_STATUS;
            message.obj = obj;
            m_handler.sendMessage(message);
            Log.d(TAG, "onDidGetCashDrawerStatus: " + obj.name());
        }

        @Override
        public void onDidGetDeviceName(String deviceName) {
            // Did Get Device Name
        }

        @Override
        public void onDidGetFirmwareVersion(String romVer, String mcuVer) {
            Log.d(TAG, romVer + " ; " + mcuVer);
            Message message = new Message();
            message.what = CMD_FW_INFO;
            message.obj = new String[]{romVer, mcuVer};
            m_handler.sendMessage(message);
        }

        @Override
        public void onDidGetOTAKey(String key) {
            // Did Get OTA Key
        }

        @Override
        public void onDidGetRemindTimeout(String timeout) {
            // Did Get Remind Timeout
        }

        @Override
        public void onDidGetSensorType(CashDrawerTrigger.SensorType type) {
            // Sensor type is sent as a Boolean (true for type B) so the handler can set the sensor
            // type switch directly.
            boolean newType = type.equals(CashDrawerTrigger.SensorType.SensorType_B);
            Message message = new Message();
            message.what = CMD_GET_SENSOR_TYPE;
            message.obj = newType;
            m_handler.sendMessage(message);
        }

        @Override
        public void onDidGetTriggerCounter(int count) {
            // Did Get Trigger Counter
        }
        //endregion

        //region [ <錢櫃事件> ]
        @Override
        public void onEventOpenAlert() {
            Message message = new Message();
            message.what = EVENT_OPEN_ALERT;
            message.obj = true;
            m_handler.sendMessage(message);
        }

        @Override
        public void onEventOpenReminding() {
            Message message = new Message();
            message.what = EVENT_OPEN_REMINDING;
            message.obj = true;
            m_handler.sendMessage(message);
        }

        @Override
        public void onEventStatusChanged(boolean opened) {
            Message message = new Message();
            message.what = EVENT_STATUS_CHANGED;
            message.obj = opened;
            m_handler.sendMessage(message);
        }
        //endregion

        //region [ <連接事件> ]
        @Override
        public void onEventConnectionStateChanged(String connectionState) {
            switch (connectionState) {
                case "CONNECTED":
                    Log.d(TAG, "CONNECTED");
                    // The device name comes from the BluetoothDevice passed in the Intent, not
                    // from a query to the trigger.
                    tvDeviceName.setText(m_btDevice.getName());
                    tvConnectionStatus.setText("CONNECTED");
                    tvConnectionStatus.setBackgroundColor(Color.GREEN);
                    break;
                case "DISCONNECTED":
                    Log.d(TAG, "DISCONNECTED");
                    tvConnectionStatus.setText("DISCONNECTED");
                    tvConnectionStatus.setBackgroundColor(Color.RED);
                    // This retries 2 seconds after each disconnect for as long as
                    // m_bIsAutoReconnect stays true. Unpairing and exiting set it to false.
                    if (m_bIsAutoReconnect) {
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                m_BleConn.reconnect();
                            }
                        }, 2000);
                    }
                    break;
            }
        }

        @Override
        public void onEventNotificationEnabled() {
            // Enabling notifications starts the initialization chain from step 0. This also
            // happens after a reconnect, so the switches are read from the device again, and
            // initialSetting keeps those reads from being sent back as changes.
            m_iInitializeStep = 0;
            initialSetting = true;
            checkDeviceSetting();
        }
        //endregion
    };
    //endregion

    //region [ CASH DRAWER TRIGGER RECEIVE COMMAND CODE ]
    private final int CMD_GENERAL_SUCCESS = 10;
    private final int CMD_GENERAL_ERROR = 11;
    private final int CMD_POLLING = 20;
    private final int CMD_FW_INFO = 30;
    private final int CMD_GET_CASH_DRAWER_STATUS = 40;
    private final int CMD_GET_USAGE_COUNTER = 41;
    private final int CMD_GET_SENSOR_TYPE = 42;
    private final int CMD_GET_SENSOR_ENABLE = 43;
    private final int CMD_GET_DEVICE_NAME = 44;
    private final int CMD_GET_REMIND_TIMEOUT = 45;
    private final int CMD_GET_ALARM_ENABLE = 46;
    private final int CMD_GET_ALARM_TIMEOUT = 47;
    private final int CMD_SendOTARandom = 105;
    //endregion

    //region CASH DRAWER TRIGGER RECEIVE EVENT CODE

    private final int EVENT_STATUS_CHANGED = 111;
    private final int EVENT_OPEN_ALERT = 122;
    private final int EVENT_OPEN_REMINDING = 133;
    //endregion

    //region [ 系統回覆 ]
    private final int ON_CONNECTION_STATUS_CHANGED = 200;
    private final int ON_READ_REMOTE_RSSI = 211;
    private final int ON_NOTIFICATION_ENABLED = 221;
    //endregion

    //region [ Handler Processing ]
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case checks the type of msg.obj before casting, so a message with the wrong
            // payload type is ignored and does not advance the start-up step.
            switch (msg.what) {
                case CMD_GENERAL_SUCCESS:
                    if (msg.obj instanceof Boolean) {
                        // Reached after the DT305 login succeeds; the next step requests the
                        // firmware version.
                        m_iInitializeStep++;
                        checkDeviceSetting();
                    }
                    break;
                case CMD_GENERAL_ERROR:
                    if (msg.obj instanceof String[]) {
                        String[] polling = (String[]) msg.obj;

                        if (polling.length == 2) {

                        }
                    }
                    break;
                case CMD_POLLING:
                    if (msg.obj instanceof String[]) {
                        String[] polling = (String[]) msg.obj;

                        if (polling.length == 2) {

                        }
                    }
                    break;

                case CMD_FW_INFO:
                    if (msg.obj instanceof String[]) {
                        String[] versions = (String[]) msg.obj;

                        if (versions.length == 2) {
                            tvRomVersion.setText("Rom Version: " + versions[0] + " " + versions[1]);
                            // Stored for the About dialog, which joins it with the app and SDK
                            // version strings.
                            m_szRomVer = "Firmware Version: " + versions[0] + " " + versions[1];
                            m_iInitializeStep++;
                            checkDeviceSetting();
                        }
                    }
                    break;

                case CMD_GET_CASH_DRAWER_STATUS:
                    if (msg.obj instanceof CashDrawerStatus) {
                        // Every status except Close shows the drawer as open, including
                        // WithoutSensor, which also shows a notice.
                        boolean isOpen = true;
                        CashDrawerStatus type = (CashDrawerStatus) msg.obj;
                        switch (type) {
                            case AlertForOpen:
                                break;
                            case Close:
                                isOpen = false;
                                break;
                            case Open:
                                break;
                            case WithoutSensor:
                                new MessageBox(MainActivity.this, null, "The status of cash drawer is uncertain because of the alarm is disable.", true);
                                break;
                        }
                        // A status reply never starts the alarm; it only sets the image and the
                        // green background.
                        changeUIStatus(false, isOpen);
                        // Status replies also arrive after a drawer tap, so the counter keeps
                        // growing past the last case; the default branch then clears
                        // initialSetting again without sending a query.
                        m_iInitializeStep++;
                        checkDeviceSetting();
                    }
                    break;

                case CMD_GET_USAGE_COUNTER:
                    if (msg.obj instanceof Integer) {
                    }
                    break;

                case CMD_GET_SENSOR_TYPE:
                    if (msg.obj instanceof Boolean) {
                        boolean isB = (Boolean) msg.obj;
                        swSensorType.setChecked(isB);
                        m_iInitializeStep++;
                        checkDeviceSetting();
                    }
                    break;

                case CMD_GET_SENSOR_ENABLE:
                    if (msg.obj instanceof Boolean) {
                        boolean isEnable = (Boolean) msg.obj;
                        // For DT205 devices the sensor status is the alarm setting, matching what
                        // m_OnAlarmChangedListener writes for them.
                        if (szDeviceName != null && szDeviceName.startsWith("DT205"))
                            swAlarmEnable.setChecked(isEnable);
                        else
                            swSensorEnabled.setChecked(isEnable);
                        m_iInitializeStep++;
                        checkDeviceSetting();
                    }
                    break;

                case CMD_GET_ALARM_ENABLE:
                    if (msg.obj instanceof Boolean) {
                        boolean isEnable = (Boolean) msg.obj;
                        swAlarmEnable.setChecked(isEnable);
                        m_iInitializeStep++;
                        checkDeviceSetting();
                    }
                    break;

                case EVENT_STATUS_CHANGED:
                    if (msg.obj instanceof Boolean) {
                        boolean isOpen = (Boolean) msg.obj;
                        changeUIStatus(false, isOpen);
                    }
                    break;

                case EVENT_OPEN_ALERT:
                    if (msg.obj instanceof Boolean) {
                        boolean isAlarm = (Boolean) msg.obj;
                        // Both alarm events pass true for the alarm and open flags, which starts
                        // the flashing animation, the looping sound and the alarm broadcast.
                        changeUIStatus(isAlarm, isAlarm);
                    }
                    break;

                case EVENT_OPEN_REMINDING:
                    if (msg.obj instanceof Boolean) {
                        boolean isAlarm = (Boolean) msg.obj;
                        changeUIStatus(isAlarm, isAlarm);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    //endregion

    private final int REQUEST_CODE_READ_PHONE_STATE = 2695;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvDeviceName = findViewById(R.id.tvDeviceName);
        imbtnUnpair = findViewById(R.id.imbtnUnpair);
        imbtnUnpair.setOnLongClickListener(m_OnLongClick);
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus);
        sbRssiSetting = findViewById(R.id.sbRssiSetting);
        sbRssiSetting.setOnSeekBarChangeListener(m_OnDistanceChangeListener);
        imbtnDrawer = findViewById(R.id.imbtnDrawer);
        imbtnDrawer.setOnClickListener(m_OnDrawerClicked);
        swSensorType = findViewById(R.id.swSensorType);
        swSensorType.setOnCheckedChangeListener(m_OnTypeChangeListener);
        swSensorEnabled = findViewById(R.id.swSensorEnabled);
        swSensorEnabled.setOnCheckedChangeListener(m_OnSensorEnabledChangeListener);
        swAlarmEnable = findViewById(R.id.swAlarmEnable);
        swAlarmEnable.setOnCheckedChangeListener(m_OnAlarmChangedListener);
        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvRomVersion = findViewById(R.id.tvRomVersion);

        animAlpha = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_alpha);
        // Repeats forever until changeUIStatus clears the animation when the alarm ends.
        animAlpha.setRepeatCount(Animation.INFINITE);

        // The activity depends on this extra: onCreate reads its name and the service connection
        // passes it to connect.
        m_btDevice = getIntent().getParcelableExtra(getResources().getString(R.string.passedDevice));
        bindService(new Intent(MainActivity.this, BLEConnectionService.class), m_oServiceConn, Context.BIND_AUTO_CREATE);

        m_bIsAutoReconnect = true;
        m_iInitializeStep = 0;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Restores the saved threshold, defaulting to 50; setProgress may also call the seek bar
        // listener, which writes the same value back.
        m_iRssiValue = Integer.parseInt(preferences.getString(SHARED_PREF_COLUMN_SEEKBAR_RSSI, "50"));
        sbRssiSetting.setProgress(m_iRssiValue);

        // One stream is enough because only the alert sound is played, and only one at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        SOUND_ALERT = soundPool.load(this, R.raw.alarm, 1);
        SOUND_OPEN = soundPool.load(this, R.raw.open, 1);

        receiver = new MyBroadcastReceiver();
        getVersion();
        scaleImageButton();

        // An empty string is the default when no PIN was saved; both the unpair check and the
        // DT305 login use this value.
        szStoredPW = preferences.getString(SHARED_PREF_COLUMN_BONDED_PINCODE, "");
        szDeviceAddress = preferences.getString(SHARED_PREF_COLUMN_DEVICE_ADDRESS, null);

        // The name prefix chosen here (DT205 or DT305) selects the start-up sequence, the command
        // used by the alarm switch, and whether the sensor switch is shown.
        szDeviceName = m_btDevice.getName();
        if (szDeviceName != null && szDeviceName.startsWith("DT205"))
            swSensorEnabled.setVisibility(View.INVISIBLE);

        Log.d(TAG, "onGetDeviceName:" + szDeviceName);
    }

    private void getVersion() {
        String appVer = "";
        try {
            appVer = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            m_szAppVer = "APP Version: V" + appVer;
            // The SDK version is a fixed literal here, not read from the library.
            m_szSdkVer = "SDK Version: V" + "1.0.5";
            tvAppVersion.setText("APP v" + appVer + ", SDK v1.0.5");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void scaleImageButton() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iScreenWidth = dm.widthPixels;
        int iScreenHeight = dm.heightPixels;

        ViewGroup.LayoutParams params = imbtnDrawer.getLayoutParams();
        // The drawer button is a square sized from the shorter screen side minus 200 pixels; for
        // 1080 by 1920 it is 880 by 880.
        int w = iScreenWidth > iScreenHeight ? iScreenHeight : iScreenWidth;
        w -= 200;
        params.width = w;
        params.height = w;
        imbtnDrawer.setLayoutParams(params);
        imbtnDrawer.requestLayout();
    }

    // 注意：這裡要處理「BACK」鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and replaced by a confirmation dialog; only YES logs out,
            // disconnects and finishes.
            case KeyEvent.KEYCODE_BACK:
                new MessageBox(MainActivity.this, "POS MobiTrigger", "Do you want to exit this app ?", false, "YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so the disconnect below does not start the 2 second
                        // reconnect.
                        m_bIsAutoReconnect = false;
                        cashDrawerTrigger.logout();
                        cashDrawerTrigger.disconnect();
                        MainActivity.this.finish();
                    }
                }, "NO", null); // yes_listener為YES按下後執行動作，做為參數傳入
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Activity 離開前景時註冊警報廣播接收器
     */
    @Override
    protected void onPause() {
        // The receiver is registered each time the activity pauses and unregistered on resume, and
        // the flag tracks this so onDestroy unregisters only when needed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ALARM);
        registerReceiver(receiver, filter);
        m_bIsReceiverRegistered = true;
        super.onPause();
    }

    /**
     * Activity 回到前景時移除廣播接收器
     */
    @Override
    protected void onResume() {
        if (m_bIsReceiverRegistered) {
            unregisterReceiver(receiver); // 移除廣播
            m_bIsReceiverRegistered = false;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the looping alert and animation before the sound pool is released below.
        changeUIStatus(false, false);
        soundPool.release();
        unbindService(m_oServiceConn);
        if (m_bIsReceiverRegistered)
            unregisterReceiver(receiver); // 移除廣播

        cashDrawerTrigger.disconnect();
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    //region Initial Setting
    private void checkDeviceSetting() {
        // DT305 devices need a login with the stored PIN before the other queries, so their chain
        // has two more steps than the one used for other devices.
        if (szDeviceName != null && szDeviceName.startsWith("DT305"))
            dt305InitialSetting();
        else
            initialSettings();
    }

    private void initialSettings() {
        // Each step sends a single query 100 ms after the previous reply was handled; the matching
        // reply increments the step and calls this again. Example: step 2 requests sensor type,
        // its reply sets the switch and moves on to step 3, sensor status.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "InitializeStep: " + String.valueOf(m_iInitializeStep));
                switch (m_iInitializeStep) {
                    case 0:
                        cashDrawerTrigger.getFirmwareVersion();
                        break;
                    case 1:
                        cashDrawerTrigger.getCashDrawerStatus();
                        break;
                    case 2:
                        cashDrawerTrigger.getSensorType();
                        break;
                    case 3:
                        cashDrawerTrigger.getSensorStatus();
                        break;
                    default:
                        // After step 3 the chain stops and the switch listeners begin sending
                        // changes to the device.
                        initialSetting = false;
                        break;
                }
            }
        }, 100);
    }

    private void dt305InitialSetting() {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "InitializeStep: " + String.valueOf(m_iInitializeStep));
                switch (m_iInitializeStep) {
                    case 0:
                        // The login reply comes through onDidGeneralSuccess, which sends
                        // CMD_GENERAL_SUCCESS to advance to step 1.
                        cashDrawerTrigger.dt305Login(szStoredPW);
                        break;
                    case 1:
                        cashDrawerTrigger.getFirmwareVersion();
                        break;
                    case 2:
                        cashDrawerTrigger.getCashDrawerStatus();
                        break;
                    case 3:
                        cashDrawerTrigger.getSensorType();
                        break;
                    case 4:
                        cashDrawerTrigger.getSensorStatus();
                        break;
                    case 5:
                        cashDrawerTrigger.getAlarmStatus();
                        break;
                    default:
                        // Reached at step 6, after the alarm status reply.
                        initialSetting = false;
                        break;
                }
            }
        }, 100);
    }
    //endregion

    //region [save data in SharedPreferences]
    private void saveSharedPreference(String column, String data) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk before this method returns.
        preferences.edit().putString(column, data).commit();
    }
    //endregion

    private void changeUIStatus(boolean isAlarm, boolean isOpen) {
        if (isOpen) {
            imbtnDrawer.setImageResource(R.drawable.open);
        } else {
            imbtnDrawer.setImageResource(R.drawable.closed);
        }

        if (isAlarm) {
            imbtnDrawer.startAnimation(animAlpha);
            imbtnDrawer.setBackgroundResource(R.drawable.roundedbutton_red);
            // A loop value of -1 repeats the alert until stop is called with the returned stream
            // ID in the non-alarm branch.
            SOUND_ALERT_PLAYING = soundPool.play(SOUND_ALERT, 1, 1, 0, -1, 1);
            // Sent on every alarm so the receiver registered in onPause hears it while the
            // activity is in the background.
            sendBroadcast(new Intent(BROADCAST_ALARM));
        } else {
            imbtnDrawer.clearAnimation();
            imbtnDrawer.setBackgroundResource(R.drawable.roundedbutton_green);
            soundPool.stop(SOUND_ALERT_PLAYING);
        }
    }

    public void onAboutClicked(View view) {
        // The About text joins the version strings stored by getVersion and the firmware reply;
        // before that reply arrives, the ROM line is still unset.
        String szContinuationCode = "Continuation Code: " + createContinuationCode();
        String content = m_szAppVer + "\r\n" + "\r\n"
                + m_szSdkVer + "\r\n" + "\r\n"
                + m_szRomVer + "\r\n" + "\r\n"
                + szContinuationCode;
        Log.d(TAG, "onAboutClicked: " + content);
        new MessageBox(MainActivity.this, "About POS MobiTrigger", content, true, "Back", null);
    }

    public void onTestClicked(View view) {
        cashDrawerTrigger.getFirmwareVersion();
    }

    private String createContinuationCode() {
        byte[] bMask = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] bXOR = new byte[bMask.length];

        String id = getAndroidId();
        // Normalises the ID to exactly 16 hex characters, two per mask byte: shorter IDs are
        // padded with F and longer ones are cut.
        if (id.length() < bMask.length * 2) {
            for (int i = id.length(); i < bXOR.length * 2; i++) {
                id += "F";
            }
        } else if (id.length() > bXOR.length * 2) {
            id = id.substring(0, bXOR.length * 2);
        }

        // Turns the 16 hex characters into 8 bytes, one for each mask byte.
        byte[] bID = ConvertTools.HexStringToByteArray(id);
        for (int index = 0; index < bMask.length; index++) {
            // Each ID byte is XORed with the mask byte at the same index, and the 8 results are
            // printed as 16 hex characters.
            bXOR[index] = (byte) (bID[index] ^ bMask[index]);
        }

        String result = ConvertTools.byteArrayToHexString(bXOR, "");
        Log.d(TAG, "Continuation Code: " + result);
        return result;
    }

    private String getAndroidId() {
        // The ANDROID_ID setting is the source of the continuation code.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "IMEI: " + androidId);
        return androidId;
    }

}
