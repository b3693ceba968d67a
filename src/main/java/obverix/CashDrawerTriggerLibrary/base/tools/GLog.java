package obverix.CashDrawerTriggerLibrary.base.tools;

import android.os.Environment;
import android.util.Log;

import obverix.CashDrawerTriggerLibrary.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/*******************************************************************************
 *  <p>Class:GLog
 *  <p>
 *  <p>Writes logs to logcat and, in debug builds, to a dated file on external storage.
 */
public class GLog {
    /**
     * Taken from the library's BuildConfig, not the app's. When false, file output and debug, info
     * and verbose logcat output are skipped, while error and warn still reach logcat.
     */
    private static final boolean IS_DEBUG_BUILD_TYPE = BuildConfig.DEBUG;
    private static final String STORAGE_PATH = "/obverix.CashDrawerTriggerLibrary./";
    private static String currentDate = GTool.getCurrentDate();
    /**
     * The date is fixed when the class loads, so a process that runs past midnight keeps appending
     * to the first day's file.
     */
    private final static String FILE_NAME = "/" + currentDate + ".txt";

    /**
     * @param obj     - final Object
     * @param message - String
     */
    public static void d(final Object obj, String message) {
        // The tag is the runtime class name of obj; a null obj throws NullPointerException.
        d(obj.getClass().getName(), message);
    }

    /**
     * @param header  - String
     * @param message - String
     * @return String
     * @brief Debug
     */
    public static String d(String header, String message) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(message);
            Log.d(header, String.valueOf(message));
        }
        return message;
    }

    /**
     * @param tag              - String
     * @param msg              - String
     * @param tr               - Throwable
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(msg);
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    /**
     * @param header  - String
     * @param message - String
     * @param bytes   - byte[]
     * @return String
     */
    public static String d(String header, String message, byte[] bytes) {
        // The length and hex dump are appended in every build type, so the returned string is the
        // same whether or not anything was logged.
        message += ("[" + getLength(bytes) + "] " + GTool.bytesToHexString(bytes, " "));
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(message);
            Log.d(header, message);
        }
        return message;
    }

    /**
     * Error.
     * write file
     *
     * @param tag      - String
     * @param msg      - String
     * @param bytesMsg - byte[]
     */
    public static void e(String tag, String msg, byte[] bytesMsg) {
        msg += ("[" + getLength(bytesMsg) + "] " + GTool.bytesToHexString(bytesMsg, " "));
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(msg);
        }
        // Logcat output happens in every build type; only the file write depends on the debug
        // flag.
        Log.e(tag, msg);
    }

    /**
     * @param header  - String
     * @param message - String
     */
    public static void e(String header, String message) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(message);
        }
        Log.e(header, String.valueOf(message));
    }

    /**
     * Error.
     *
     * @param header - String
     * @param msg    - String
     * @param tr     - Throwable
     */
    public static void e(String header, String msg, Throwable tr) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(msg);
        }
        Log.e(header, String.valueOf(msg), tr);
    }

    /**
     * Info.
     *
     * @param header  - String
     * @param message - String
     */
    public static void i(String header, String message) {
        // Info and verbose never reach the file, only logcat in debug builds.
        if (IS_DEBUG_BUILD_TYPE) {
            Log.i(header, String.valueOf(message));
        }
    }

    /**
     * Info.
     *
     * @param header - String
     * @param msg    - String
     * @param tr     - Throwable
     */
    public static void i(String header, String msg, Throwable tr) {
        if (IS_DEBUG_BUILD_TYPE) {
            Log.i(header, String.valueOf(msg), tr);
        }
    }

    /**
     * Verbose.
     *
     * @param header  - String
     * @param message - String
     * @return the string
     */
    public static String v(String header, String message) {
        if (IS_DEBUG_BUILD_TYPE) {
            Log.v(header, String.valueOf(message));
        }

        return message;
    }

    /**
     * Verbose.
     *
     * @param header - String
     * @param msg    - String
     * @param tr     - Throwable
     */
    public static void v(String header, String msg, Throwable tr) {
        if (IS_DEBUG_BUILD_TYPE) {
            Log.v(header, String.valueOf(msg), tr);
        }
    }

    /**
     * Verbose.
     *
     * @param header  - String
     * @param message - String
     * @param buff    - byte[]
     * @return the string
     */
    public static String v(String header, String message, byte[] buff) {
        message += ("[" + getLength(buff) + "] " + GTool.bytesToHexString(buff, " "));
        if (IS_DEBUG_BUILD_TYPE) {
            Log.v(header, message);
        }
        return message;
    }

    /**
     * Warn.
     *
     * @param header  - String
     * @param message - String
     */
    public static void w(String header, String message) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(message);
        }
        Log.w(header, String.valueOf(message));
    }

    /**
     * Warn.
     *
     * @param header - String
     * @param msg    - String
     * @param tr     - Throwable
     */
    public static void w(String header, String msg, Throwable tr) {
        if (IS_DEBUG_BUILD_TYPE) {
            writeFile(msg);
        }
        Log.w(header, String.valueOf(msg), tr);
    }

    /**
     * Write file.
     *
     * @param message - String
     */
    private static void writeFile(String message) {
        // Exceptions from storage access are swallowed, so a failed write only loses the message.
        try {
            // mkdir creates only the last directory level; if the parent is missing, the open
            // below fails and the message is dropped.
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + STORAGE_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Opened in append mode for each message, so every call reopens the file and lines
            // from the same day accumulate across runs.
            try (FileOutputStream outputStream = new FileOutputStream(dir.getAbsolutePath() + FILE_NAME, true);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(outputStream)) {
                myOutWriter.write(message + "\n");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gets the length.
     *
     * @param val - byte[]
     * @return String
     */
    private static String getLength(byte[] val) {
        // Pads the byte count to three digits: 7 -> "007", 42 -> "042", 123 -> "123". A null array
        // gives null, which concatenation prints as "null".
        if (val != null) {
            String str = String.valueOf(val.length);
            if (val.length < 10) {
                str = "00" + str;
            } else if (val.length < 100) {
                str = "0" + str;
            }
            return str;
        }
        return null;
    }
}
