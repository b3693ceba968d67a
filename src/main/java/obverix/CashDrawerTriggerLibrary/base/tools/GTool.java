package obverix.CashDrawerTriggerLibrary.base.tools;

import obverix.CashDrawerTriggerLibrary.ConvertTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
 * Small helpers for the library's tools.
 */
public class GTool {
    /**
     * Gets today's date, as GLog names its file.
     *
     * @return the date as yyyyMMdd
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Bytes to hex string.
     *
     * @param pBytes     - byte[], may be null
     * @param pSeparator - String
     * @return the hex digits, or an empty string for null
     */
    public static String bytesToHexString(byte[] pBytes, String pSeparator) {
        if (pBytes == null) {
            return "";
        }
        return ConvertTools.byteArrayToHexString(pBytes, pSeparator);
    }
}
