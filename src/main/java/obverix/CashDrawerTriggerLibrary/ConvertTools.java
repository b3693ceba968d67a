package obverix.CashDrawerTriggerLibrary;

import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/***
 * Conversions between bytes, digits and hex strings.
 */
public class ConvertTools {
    /**
     * ASCII decimal digits to an integer.
     *
     * @param pBytes - byte[], such as "123"
     * @return the number
     * @throws ErrorParameterException when there are no digits or a byte is not one
     */
    public static Integer BytesASCIItoInteger(byte[] pBytes) throws ErrorParameterException {
        if (pBytes == null || pBytes.length == 0) {
            throw new ErrorParameterException("No digits");
        }
        int value = 0;
        for (byte b : pBytes) {
            if (b < '0' || b > '9') {
                throw new ErrorParameterException("Not a decimal digit: " + (char) b);
            }
            value = value * 10 + (b - '0');
        }
        return value;
    }

    /**
     * Hex string to byte array, two digits a byte.
     *
     * @param pHex - String, such as "0A1B"
     * @return the bytes
     */
    public static byte[] HexStringToByteArray(String pHex) {
        byte[] bytes = new byte[pHex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pHex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Byte array to hex string, two uppercase digits a byte.
     *
     * @param pBytes     - byte[]
     * @param pSeparator - String, put between the bytes
     * @return the hex string
     */
    public static String byteArrayToHexString(byte[] pBytes, String pSeparator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pBytes.length; i++) {
            if (i > 0) {
                sb.append(pSeparator);
            }
            sb.append(String.format("%02X", pBytes[i]));
        }
        return sb.toString();
    }
}
