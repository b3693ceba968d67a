/*
 * Robolectric tests for GNetPackage framing and parsing, for ConvertTools, for GLog output, and
 * for CashDrawerTrigger working against CashDrawerTriggerDevice objects from Host. Listener calls
 * are posted to the main looper, so each test runs the looper with idle before it checks the
 * recorded calls.
 */
package obverix.CashDrawerTriggerLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;
import obverix.CashDrawerTriggerLibrary.base.tools.GLog;
import obverix.CashDrawerTrigger_Demo.Host;
import obverix.standin.CashDrawerTriggerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Each listener call as its method name followed by its arguments, in the order the calls were
     * made.
     */
    private final List<String> mCalls = new ArrayList<>();

    private static void idle() {
        // Runs the tasks posted to the main looper within the next 100 ms, which is where every
        // listener call happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A trigger linked to the stand-in device, whose listener records each call.
     */
    private CashDrawerTrigger connect(CashDrawerTriggerDevice pDevice) {
        CashDrawerTrigger trigger = new CashDrawerTrigger(RuntimeEnvironment.getApplication(), Host.setUp(true));
        // A dynamic proxy implements every listener method by recording it, so the tests need no
        // hand-written listener.
        trigger.setCashDrawerTriggerCallbackListener((CashDrawerTrigger.CashDrawerTriggerCallbackListener) Proxy.newProxyInstance(
                CashDrawerTrigger.class.getClassLoader(), new Class<?>[]{CashDrawerTrigger.CashDrawerTriggerCallbackListener.class},
                (proxy, method, args) -> mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
        trigger.connect(pDevice.device);
        idle();
        // Drops the connection and notification events from connecting, so tests see only their
        // own calls.
        mCalls.clear();
        return trigger;
    }

    @Test
    public void gnetPackageFramesRequestsAndReadsReplies() {
        assertArrayEquals(new byte[]{2, 'G', 'a', 13}, new GNetPackage('G', "a", false).toBytes());
        // The expected bytes carry the sum of command and data, 0x41+0x31=0x72, as two hex
        // characters before the CR.
        assertArrayEquals(new byte[]{2, 'A', '1', '7', '2', 13}, new GNetPackage('A', "1", true).toBytes());
        assertArrayEquals(new byte[]{2, 'Z', '1', '8', 'B', 13}, new GNetPackage('Z', "1", true).toBytes());

        // A reply frame: start byte 2, 'A' as the command, the data "1Fz", and CR at the end.
        byte[] frame = {2, 'A', '1', 'F', 'z', 13};
        GNetPackage reply = new GNetPackage(frame, 0, frame.length);
        assertTrue(reply.isACK());
        assertFalse(reply.isEvent());
        assertFalse(reply.isCheckError());
        assertArrayEquals(new byte[]{'1', 'F', 'z'}, reply.getParameters());
        assertEquals("1Fz", reply.getStringData());
        // The integer 31 is expected from the data "1Fz", and -1 when there is no data.
        assertEquals(31, reply.getIntegerData());
        assertEquals(-1, new GNetPackage('A', null, false).getIntegerData());
        // A frame cut off before its CR, only three bytes long, is reported as broken.
        assertTrue(new GNetPackage(frame, 0, 3).isCheckError());
    }

    @Test
    public void convertToolsParseDigitsAndHex() throws ErrorParameterException {
        assertEquals(Integer.valueOf(120), ConvertTools.BytesASCIItoInteger("120".getBytes()));
        // Both an empty input and a non-digit byte must throw.
        for (String bad : new String[]{"", "1a"}) {
            try {
                ConvertTools.BytesASCIItoInteger(bad.getBytes());
                fail(bad);
            } catch (ErrorParameterException expected) {
            }
        }
        byte[] bytes = ConvertTools.HexStringToByteArray("00FF7a");
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 0x7A}, bytes);
        assertEquals("00-FF-7A", ConvertTools.byteArrayToHexString(bytes, "-"));
    }

    @Test
    public void gLogAddsLengthAndHexDump() {
        // The length is padded to three digits and followed by a hex dump of the bytes.
        assertEquals("frame[003] 02 41 0D", GLog.d("T", "frame", new byte[]{2, 'A', 13}));
        GLog.e("T", "none", (byte[]) null);
        // A null array is logged as "[null]" followed by a space.
        assertEquals("none[null] ", ShadowLog.getLogsForTag("T").get(0).msg);
    }

    @Test
    public void usageCounterIsReadThroughGetUsageStatisticCommand() {
        CashDrawerTrigger trigger = connect(Host.dt205());
        trigger.triggerToOpenDrawer();
        trigger.getTriggerCounter();
        idle();
        // The status event, which arrives without a request, sits between the two replies without
        // taking either one's place in the queue.
        assertEquals(Arrays.asList("onDidGeneralSuccess[TriggerToOpenDrawer]", "onEventStatusChanged[true]",
                "onDidGetTriggerCounter[1]"), mCalls);
    }

    @Test
    public void naksAndUnknownRepliesReachOnDidGeneralErrorAndEventsMayComeInPieces() {
        CashDrawerTrigger trigger = connect(Host.dt305());
        trigger.getFirmwareVersion();
        idle();
        trigger.onDataReceived(new byte[]{2, 'E'});
        trigger.onDataReceived(new byte[]{'3', 13});
        idle();
        // The reply to GetFirmwareVersion, sent before login, is a NAK whose reason reaches the
        // listener. The event frame split across two calls still produces a single event.
        assertEquals(Arrays.asList("onDidGeneralError[GetFirmwareVersion, Login first]", "onEventOpenReminding"), mCalls);
    }
}
