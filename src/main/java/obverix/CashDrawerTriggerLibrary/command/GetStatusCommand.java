package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/***
 * GET_STATUS of one item; the ACK repeats the item and then carries its value.
 */
public class GetStatusCommand extends GNetCommand<String> {
    /**
     * Constructor.
     *
     * @param pItem - char, the item asked for, such as 'd' for the drawer
     */
    public GetStatusCommand(char pItem) {
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_STATUS.getValue(), String.valueOf(pItem), false);
    }

    @Override
    protected String onParseAckReply(byte[] pBuff) throws ErrorParameterException {
        if (pBuff == null || pBuff.length < 2) {
            throw new ErrorParameterException("No value in the reply");
        }
        // skip the first byte of the reply, the item
        return new String(pBuff, 1, pBuff.length - 1);
    }
}
