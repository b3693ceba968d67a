/*
 * Sends a GET_STATUS package carrying the single data character a, with no CRC, so the frame is
 * STX, command code, a and CR; an acknowledged reply becomes an Integer.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.ConvertTools;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

public class GetUsageStatisticCommand extends GNetCommand<Integer> {
    public GetUsageStatisticCommand() {
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_STATUS.getValue(), "a", false);
    }

    @Override
    protected Integer onParseAckReply(byte[] pBuff) throws ErrorParameterException {
        // skip the first byte of the reply
        byte[] buff = new byte[pBuff.length - 1];
        // The reply must hold at least one byte: an empty pBuff makes the new array's size
        // negative, and Java then throws NegativeArraySizeException. For longer replies, the bytes
        // after the first are converted by ConvertTools.
        System.arraycopy(pBuff, 1, buff, 0, buff.length);
        return ConvertTools.BytesASCIItoInteger(buff);
    }
}
