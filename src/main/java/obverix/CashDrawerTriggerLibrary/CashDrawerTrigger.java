/*
 * Speaks the GNet request and reply protocol with one cash-drawer trigger over the link owned by
 * BLEConnectionService. Each public request method builds a Request, which pairs a command with a
 * handler for its reply, and queues it. Only one request is written at a time; the next is sent
 * once a reply arrives or a write fails. The service forwards GATT events here; they are posted to
 * the main looper, where incoming bytes are joined into CR-ended frames. Each frame is handled as
 * an event or as the reply to the pending request, and the result reaches the listener.
 */
package obverix.CashDrawerTriggerLibrary;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums.CommandSet;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;
import obverix.CashDrawerTriggerLibrary.base.tools.GLog;
import obverix.CashDrawerTriggerLibrary.command.GeneralCommand;
import obverix.CashDrawerTriggerLibrary.command.GetStatusCommand;
import obverix.CashDrawerTriggerLibrary.command.GetUsageStatisticCommand;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/*******************************************************************************
 *  <p>Class:CashDrawerTrigger
 *  <p>
 *  <p>Talks GNet with a cash-drawer trigger over the link of BLEConnectionService. Requests go
 *  out one at a time, in order; each reply belongs to the oldest request. Listener calls run on
 *  the main thread.
 */
public class CashDrawerTrigger {
    private static final String TAG = "CashDrawerTrigger";
    /**
     * Marks the end of every frame; onDataReceived cuts the byte stream at each one.
     */
    private static final byte ASC_CR = 0x0D;

    /**
     * Command names passed to onDidGeneralSuccess and onDidGeneralError.
     */
    public static final String COMMAND_DT305_LOGIN = "DT305Login";
    public static final String COMMAND_LOGOUT = "Logout";
    public static final String COMMAND_GET_FIRMWARE_VERSION = "GetFirmwareVersion";
    public static final String COMMAND_GET_CASH_DRAWER_STATUS = "GetCashDrawerStatus";
    public static final String COMMAND_GET_SENSOR_TYPE = "GetSensorType";
    public static final String COMMAND_SET_SENSOR_TYPE = "SetSensorType";
    public static final String COMMAND_GET_SENSOR_STATUS = "GetSensorStatus";
    public static final String COMMAND_SET_SENSOR_STATUS = "SetSensorStatus";
    public static final String COMMAND_GET_ALARM_STATUS = "GetAlarmStatus";
    public static final String COMMAND_SET_ALARM_STATUS = "SetAlarmStatus";
    public static final String COMMAND_GET_TRIGGER_COUNTER = "GetTriggerCounter";
    public static final String COMMAND_TRIGGER_TO_OPEN_DRAWER = "TriggerToOpenDrawer";
    public static final String COMMAND_UPDATE_SETTING_CHANGES = "UpdateSettingChanges";

    /**
     * The two kinds of drawer sensor.
     */
    public enum SensorType {
        /**
         * The order matters: the ordinal is mapped to the letters "AB" when setting the type, and
         * the reply letter is mapped back the same way.
         */
        SensorType_A,
        SensorType_B
    }

    /**
     * What the trigger reports. Calls run on the main thread.
     */
    public interface CashDrawerTriggerCallbackListener {
        void onDidGeneralSuccess(String command);

        /**
         * error is the NAK reason, a parse failure message, or "Not connected" when the write was
         * refused.
         */
        void onDidGeneralError(String command, String error);

        void onDidPolling(String component, String version);

        void onDidGetSensorStatus(boolean enabled);

        void onDidGetAlarmStatus(boolean enabled);

        void onDidGetBleRssi(int rssi);

        void onDidGetAlarmTimeout(int timeout);

        void onDidGetCashDrawerStatus(CashDrawerStatus obj);

        void onDidGetDeviceName(String deviceName);

        void onDidGetFirmwareVersion(String romVer, String mcuVer);

        void onDidGetOTAKey(String key);

        void onDidGetRemindTimeout(String timeout);

        void onDidGetSensorType(SensorType type);

        void onDidGetTriggerCounter(int count);

        void onEventOpenAlert();

        void onEventOpenReminding();

        void onEventStatusChanged(boolean opened);

        /**
         * connectionState is either "CONNECTED" or "DISCONNECTED".
         */
        void onEventConnectionStateChanged(String connectionState);

        void onEventNotificationEnabled();
    }

    /**
     * Hands a parsed reply on to the listener.
     */
    private interface ReplyHandler<T> {
        /**
         * Throwing here sends the error to onDidGeneralError under the request's name.
         */
        void onReply(CashDrawerTriggerCallbackListener pListener, T pValue) throws ErrorParameterException;
    }

    /**
     * A command with its name and what its reply reports.
     */
    private static class Request<T> {
        final String mName;
        final GNetCommand<T> mCommand;
        final ReplyHandler<T> mHandler;

        Request(String pName, GNetCommand<T> pCommand, ReplyHandler<T> pHandler) {
            mName = pName;
            mCommand = pCommand;
            mHandler = pHandler;
        }

        void onReply(CashDrawerTriggerCallbackListener pListener, GNetPackage pReply) throws ErrorParameterException {
            // parseReply throws on a NAK, so the handler only ever sees the value of an ACK.
            mHandler.onReply(pListener, mCommand.parseReply(pReply));
        }
    }

    private final Handler mMainHandler;
    private final BLEConnectionService mBleService;
    private CashDrawerTriggerCallbackListener mListener;
    /**
     * The request sent and waiting for its reply, and those waiting to be sent.
     */
    private Request<?> mPending;
    /**
     * First in, first out; replies carry no request name, so this order is how each reply is
     * matched to its request.
     */
    private final LinkedList<Request<?>> mRequests = new LinkedList<>();
    /**
     * Bytes of a reply that has not reached its CR yet.
     */
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    /**
     * Constructor.
     *
     * @param pContext - Context, whose main looper runs the listener calls
     * @param pService - BLEConnectionService, the bound service that owns the link
     */
    public CashDrawerTrigger(Context pContext, BLEConnectionService pService) {
        // GATT callbacks come on a binder thread; everything they trigger is posted through this
        // handler.
        mMainHandler = new Handler(pContext.getMainLooper());
        mBleService = pService;
    }

    public void setCashDrawerTriggerCallbackListener(CashDrawerTriggerCallbackListener pListener) {
        mListener = pListener;
    }

    public void connect(BluetoothDevice pDevice) {
        // Passes this trigger, so the service sends its link events back here.
        mBleService.connect(this, pDevice);
    }

    public void disconnect() {
        mBleService.disconnect();
    }

    public void getBleRssi() {
        mBleService.readRemoteRssi();
    }

    public void dt305Login(String pPinCode) {
        sendGeneral(COMMAND_DT305_LOGIN, CommandSet.LOGIN, pPinCode);
    }

    public void logout() {
        sendGeneral(COMMAND_LOGOUT, CommandSet.LOGOUT, null);
    }

    public void triggerToOpenDrawer() {
        sendGeneral(COMMAND_TRIGGER_TO_OPEN_DRAWER, CommandSet.OPEN_DRAWER, null);
    }

    public void updateSettingChanges() {
        sendGeneral(COMMAND_UPDATE_SETTING_CHANGES, CommandSet.SAVE_SETTING, null);
    }

    public void setSensorType(SensorType pType) {
        // For example, SensorType_B produces the data "tB"; the item letter is the same one
        // getSensorType asks for.
        sendGeneral(COMMAND_SET_SENSOR_TYPE, CommandSet.SET_STATUS, "t" + "AB".charAt(pType.ordinal()));
    }

    public void setSensorStatus(boolean pEnabled) {
        // Sends "s1" to enable the sensor and "s0" to disable it; getSensorStatus reads item 's'.
        sendGeneral(COMMAND_SET_SENSOR_STATUS, CommandSet.SET_STATUS, "s" + (pEnabled ? "1" : "0"));
    }

    public void setAlarmStatus(boolean pEnabled) {
        // Sends "l1" or "l0"; getAlarmStatus reads the same item 'l'.
        sendGeneral(COMMAND_SET_ALARM_STATUS, CommandSet.SET_STATUS, "l" + (pEnabled ? "1" : "0"));
    }

    public void getFirmwareVersion() {
        send(new Request<>(COMMAND_GET_FIRMWARE_VERSION, new GetStatusCommand('v'), (pListener, pValue) -> {
            // The limit of 2 keeps any further commas in the second part. "R1,M2" gives "R1" and
            // "M2", while "R1" alone throws and is reported through onDidGeneralError.
            String[] versions = pValue.split(",", 2);
            if (versions.length < 2) {
                throw new ErrorParameterException("No ',' between ROM and MCU versions: " + pValue);
            }
            pListener.onDidGetFirmwareVersion(versions[0], versions[1]);
        }));
    }

    public void getCashDrawerStatus() {
        // The single status digit picks the enum by position, for example "2" gives AlertForOpen;
        // "0123" has as many characters as the enum has values.
        send(new Request<>(COMMAND_GET_CASH_DRAWER_STATUS, new GetStatusCommand('d'), (pListener, pValue) ->
                pListener.onDidGetCashDrawerStatus(CashDrawerStatus.values()[indexIn(pValue, "0123")])));
    }

    public void getSensorType() {
        // "A" gives SensorType_A and "B" gives SensorType_B; any other value is an error.
        send(new Request<>(COMMAND_GET_SENSOR_TYPE, new GetStatusCommand('t'), (pListener, pValue) ->
                pListener.onDidGetSensorType(SensorType.values()[indexIn(pValue, "AB")])));
    }

    public void getSensorStatus() {
        // "1" means enabled and "0" disabled; anything else throws before the listener is called.
        send(new Request<>(COMMAND_GET_SENSOR_STATUS, new GetStatusCommand('s'), (pListener, pValue) ->
                pListener.onDidGetSensorStatus(indexIn(pValue, "01") == 1)));
    }

    public void getAlarmStatus() {
        send(new Request<>(COMMAND_GET_ALARM_STATUS, new GetStatusCommand('l'), (pListener, pValue) ->
                pListener.onDidGetAlarmStatus(indexIn(pValue, "01") == 1)));
    }

    /**
     * Reads how often the drawer was opened, reported through onDidGetTriggerCounter.
     */
    public void getTriggerCounter() {
        // The command's parsed value goes to the listener without any further checks.
        send(new Request<>(COMMAND_GET_TRIGGER_COUNTER, new GetUsageStatisticCommand(), (pListener, pValue) ->
                pListener.onDidGetTriggerCounter(pValue)));
    }

    /**
     * Position of a one-character value among the allowed ones.
     *
     * @param pValue   - String
     * @param pAllowed - String, the allowed characters in order
     * @return the position
     * @throws ErrorParameterException when the value is not one of them
     */
    private static int indexIn(String pValue, String pAllowed) throws ErrorParameterException {
        // The value must be exactly one character: "12" and "" give -1 and throw, even though "12"
        // starts with an allowed digit.
        int index = pValue.length() == 1 ? pAllowed.indexOf(pValue.charAt(0)) : -1;
        if (index < 0) {
            throw new ErrorParameterException("Unexpected value: " + pValue);
        }
        return index;
    }

    private void sendGeneral(final String pName, CommandSet pCommandSet, String pData) {
        // These replies carry no value, so success reports only the command name, which the lambda
        // captures.
        send(new Request<>(pName, new GeneralCommand(pCommandSet, pData), (pListener, pValue) ->
                pListener.onDidGeneralSuccess(pName)));
    }

    private void send(Request<?> pRequest) {
        // Queued first and sent only when nothing is pending, so requests made while one is in
        // flight wait for its reply.
        mRequests.add(pRequest);
        if (mPending == null) {
            sendNext();
        }
    }

    /**
     * Sends the oldest waiting request; one that can not be written is reported as failed.
     */
    private void sendNext() {
        // poll sets mPending; when the queue is empty, mPending ends as null, so the next send
        // writes at once.
        while ((mPending = mRequests.poll()) != null) {
            byte[] bytes = mPending.mCommand.toBytes();
            GLog.d(TAG, "Send " + mPending.mName, bytes);
            // On success mPending stays set until onPackage receives the reply.
            if (mBleService.write(bytes)) {
                return;
            }
            // A refused write is reported and the loop goes on, so with the link down every queued
            // request fails in turn.
            if (mListener != null) {
                mListener.onDidGeneralError(mPending.mName, "Not connected");
            }
        }
    }

    private void onPackage(GNetPackage pPackage) {
        GLog.d(TAG, "Received", pPackage.toBytes());
        // Events can arrive while a request is pending; they are handled first so they do not take
        // the place of its reply.
        if (pPackage.isEvent()) {
            onEvent(pPackage);
            return;
        }
        Request<?> request = mPending;
        if (request == null) {
            // A reply with no request waiting is dropped.
            return;
        }
        // Cleared before the listener runs: a request sent from inside the callback then finds the
        // queue idle and is written at once.
        mPending = null;
        if (mListener != null) {
            try {
                request.onReply(mListener, pPackage);
            } catch (ErrorParameterException e) {
                mListener.onDidGeneralError(request.mName, e.getMessage());
            }
        }
        // If a listener callback has already sent a new request, mPending is set again and this
        // step is skipped.
        if (mPending == null) {
            sendNext();
        }
    }

    private void onEvent(GNetPackage pPackage) {
        byte[] data = pPackage.getParameters();
        // The command code, an int, is compared with the EVENT character 'E'. Frames without data,
        // or with no listener set, are ignored.
        if (pPackage.getCommandSet() != CommandSet.EVENT.getValue() || data == null || mListener == null) {
            return;
        }
        // The first data digit follows the CashDrawerStatus order: '0' closed, '1' opened, '2'
        // alert, '3' reminding; other values do nothing.
        switch (data[0]) {
            case '0':
                mListener.onEventStatusChanged(false);
                break;
            case '1':
                mListener.onEventStatusChanged(true);
                break;
            case '2':
                mListener.onEventOpenAlert();
                break;
            case '3':
                mListener.onEventOpenReminding();
                break;
        }
    }

    //region [ GATT events handed on by BLEConnectionService, from any thread ]
    void onConnectionStateChanged(final boolean pConnected) {
        mMainHandler.post(() -> {
            GLog.d(TAG, pConnected ? "CONNECTED" : "DISCONNECTED");
            // Runs for both connect and disconnect: queued requests, a pending one and any partial
            // frame are dropped. Requests made before this task runs are lost.
            mPending = null;
            mRequests.clear();
            mReceived.reset();
            if (mListener != null) {
                mListener.onEventConnectionStateChanged(pConnected ? "CONNECTED" : "DISCONNECTED");
            }
        });
    }

    void onNotificationEnabled() {
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onEventNotificationEnabled();
            }
        });
    }

    void onRemoteRssi(final int pRssi) {
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onDidGetBleRssi(pRssi);
            }
        });
    }

    void onDataReceived(final byte[] pData) {
        mMainHandler.post(() -> {
            // Bytes {2,'E'} are buffered; the next call, with {'3',13}, reaches CR and hands on
            // the frame {2,'E','3',13}. A notification holding two frames is split at each CR.
            for (byte b : pData) {
                mReceived.write(b);
                if (b == ASC_CR) {
                    // The frame is copied out before the buffer is reset for the next one.
                    byte[] frame = mReceived.toByteArray();
                    mReceived.reset();
                    onPackage(new GNetPackage(frame, 0, frame.length));
                }
            }
        });
    }
    //endregion
}
