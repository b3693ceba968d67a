package obverix.CashDrawerTriggerLibrary.base.command;

import obverix.CashDrawerTriggerLibrary.base.ProtocolPackage;

/***
 * GNet protocol package: STX, command code, data, optional two-digit CRC and CR.
 */
public class GNetPackage implements ProtocolPackage {
    static final byte ASC_CR = 0x0D;
    /**
     * The Constant GNET_CODE_ACK.
     */
    public static final int GNET_CODE_ACK = 'A';
    /**
     * The Constant GNET_CODE_NAK.
     */
    public static final int GNET_CODE_NAK = 'N';
    /**
     * The indexs.
     */
    public static final int INDEX_HEADER = 0;
    /**
     * Byte layout: STX at 0, command code at 1, data from 2, then two CRC characters when enabled,
     * then CR last.
     */
    private static final int INDEX_COMMAND_CODE = 1;
    private static final int INDEX_START_OF_DATA = 2;
    static final byte ASC_STX = 0x02;
    /**
     * The h crc size.
     */
    private static final byte HEADER_CRC_SIZE = 3;
    /**
     * Null when the byte constructor got a non-positive length or the copy failed; toBytes then
     * returns null, while the other accessors dereference it.
     */
    private byte[] mBuffer;

    /**
     * Constructor.
     *
     * @param pBuffer - byte[]
     * @param offset  - int
     * @param length  - int
     * @brief initialization
     */
    public GNetPackage(byte[] pBuffer, int offset, int length) {
        mBuffer = null;
        if (length > 0) {
            try {
                mBuffer = new byte[length];
                // Any exception from the copy, such as offset plus length running past the end of
                // pBuffer, leaves mBuffer null instead of propagating.
                System.arraycopy(pBuffer, offset, mBuffer, 0, length);
            } catch (Exception e) {
                mBuffer = null;
            }
        }
    }

    /**
     * Make gnet package.
     *
     * @param pCommandSet - char
     * @param pData       - String
     * @param pCheckSum      - boolean
     */
    public GNetPackage(char pCommandSet, String pData, boolean pCheckSum) {
        makeGNetPackage((byte) pCommandSet, pData, pCheckSum);
    }

    /**
     * Make gnet package.
     *
     * @param pCommandSet - byte
     * @param pData       - String
     * @param pEnableCrc  - boolean
     * @brief gnet package
     */
    public GNetPackage(byte pCommandSet, String pData, boolean pEnableCrc) {
        makeGNetPackage(pCommandSet, pData, pEnableCrc);
    }

    /**
     * Make gnet package.
     *
     * @param pCommandSet - byte
     * @param pData       - String
     * @param pEnableCrc  - boolean
     */
    private void makeGNetPackage(byte pCommandSet, String pData, boolean pEnableCrc) {
        // Offsets below count data characters as bytes, so pData must encode to one byte per
        // character in the default charset.
        StringBuffer bf = new StringBuffer();
        int varDataLen = 0;
        if (pData != null)
            varDataLen = pData.length();
        bf.append(String.format("%c%c", ASC_STX, pCommandSet));
        if (varDataLen > 0) {
            bf.append(pData);
        }
        if (pEnableCrc) {
            // reserve room for CRC
            bf.append("  ");
        }
        // ending CR
        bf.append("\r");
        // Encodes with the platform default charset; the CRC placeholder bytes are overwritten
        // afterwards.
        mBuffer = bf.toString().getBytes();
        // Calculate CRC if need
        if (pEnableCrc) {
            // Checksum is the byte sum modulo 256, written as two uppercase hex digits, high
            // nibble first. Example: command 'A' (0x41) with data "1" (0x31) sums to 0x72, giving
            // STX A 1 7 2 CR.
            int checkSum = 0;
            // The bound becomes dataLen + 2, so the sum covers indices 1 to dataLen + 1, which are
            // the command code and the data.
            varDataLen += 2;
            // count CRC over command code and data
            int iLen;
            // The loop leaves iLen on the first CRC slot. The nibbles 0-9 become '0'-'9' through |
            // 0x30, and 10-15 become 'A'-'F' through + 55 (10 + 55 = 65 = 'A').
            for (iLen = INDEX_COMMAND_CODE; iLen < varDataLen; iLen++)
                checkSum = (checkSum + mBuffer[iLen]) & 0xFF;
            // add CRC in mBuffer
            mBuffer[iLen] = (byte) ((checkSum >> 4) & 0x0F);
            mBuffer[iLen + 1] = (byte) (checkSum & 0x0F);
            // change CRC values into ASCII
            for (; iLen < varDataLen + 2; iLen++)
                if (mBuffer[iLen] < 10)
                    mBuffer[iLen] = (byte) (mBuffer[iLen] | 0x30);// '0'
                else
                    mBuffer[iLen] = (byte) (mBuffer[iLen] + 55);// 'A'
        }
    }

    @Override
    public int getCommandSet() {
        return mBuffer[INDEX_COMMAND_CODE];
    }

    /**
     * Checks if is event.
     *
     * @return true, if is event
     */
    @Override
    public boolean isEvent() {
        // Any command code other than ACK or NAK counts as an event.
        return mBuffer[INDEX_COMMAND_CODE] != GNET_CODE_ACK && mBuffer[INDEX_COMMAND_CODE] != GNET_CODE_NAK;
    }

    /**
     * Checks if is ACK.
     *
     * @return true, if is ACK
     */
    @Override
    public boolean isACK() {
        return mBuffer[INDEX_COMMAND_CODE] == GNET_CODE_ACK;
    }

    /**
     * Checks if is nAK.
     *
     * @return true, if is nAK
     */
    @Override
    public boolean isNAK() {
        return mBuffer[INDEX_COMMAND_CODE] == GNET_CODE_NAK;
    }

    /**
     * Gets the gets the event id.
     *
     * @return the gets the event id
     */
    @Override
    public int getEventID() {
        return 0;
    }

    /**
     * Gets the data len.
     *
     * @return the data len
     */
    public int getLength() {
        // Subtracts STX, the command code and CR; with CRC enabled, the two CRC characters are
        // still counted in. Example: STX, cmd, 'a', CR gives 1.
        return mBuffer.length - HEADER_CRC_SIZE;
    }

    /**
     * Gets the string value.
     *
     * @return the string value
     */
    public String getStringData() {
        String strData = null;
        int len = getLength();
        if (len > 0) {
            strData = new String(mBuffer, INDEX_START_OF_DATA, len);
        }
        return strData;
    }

    /**
     * Gets the bytes data.
     *
     * @return the bytes data
     */
    @Override
    public byte[] getParameters() {
        byte[] bytesData = null;
        int len = getLength();
        if (len > 0) {
            bytesData = new byte[len];
            System.arraycopy(mBuffer, INDEX_START_OF_DATA, bytesData, 0, len);
        }
        return bytesData;
    }

    /**
     * Gets the int value.
     *
     * @return the int value
     */
    public int getIntegerData() {
        // -1 means no data; eight 'F' digits also yield -1.
        int intValue = -1;
        int len = getLength();
        if (len > 0) {
            // At most eight hex digits, which fill 32 bits.
            if (len > 8) {
                len = 8;
            }
            intValue = 0;
            // Parsing stops at the first non-hex character and keeps the digits read so far.
            // Example: "1Fz" gives 0x1F = 31.
            for (int i = INDEX_START_OF_DATA; i < len + INDEX_START_OF_DATA; i++) {
                if (mBuffer[i] >= '0' && mBuffer[i] <= '9') {
                    intValue = (intValue << 4) | (mBuffer[i] - '0');
                } else if (mBuffer[i] >= 'A' && mBuffer[i] <= 'F') {
                    intValue = (intValue << 4) | (mBuffer[i] - 'A' + 10);
                } else if (mBuffer[i] >= 'a' && mBuffer[i] <= 'f') {
                    intValue = (intValue << 4) | (mBuffer[i] - 'a' + 10);
                } else {
                    break;
                }
            }
        }
        return intValue;
    }

    /**
     * Checks if is check error.
     *
     * @return true, if is check error
     */
    @Override
    public boolean isCheckError() {
        // Reports an error only for a frame that starts with STX but does not end with CR.
        return mBuffer[mBuffer.length - 1] != ASC_CR && mBuffer[INDEX_HEADER] == ASC_STX;
    }

    @Override
    public byte[] toBytes() {
        byte[] bBuffer = null;
        if (mBuffer != null) {
            // Returns a copy so callers cannot alter the stored frame.
            bBuffer = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, bBuffer, 0, mBuffer.length);
        }
        return bBuffer;
    }
}
