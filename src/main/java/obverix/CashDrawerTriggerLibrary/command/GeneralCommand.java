package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;

/***
 * A request whose ACK carries no data: settings, opening the drawer, saving, login and logout.
 */
public class GeneralCommand extends GNetCommand<Void> {
    /**
     * Constructor.
     *
     * @param pCommandSet - GNetEnums.CommandSet
     * @param pData       - String, or null for none
     */
    public GeneralCommand(GNetEnums.CommandSet pCommandSet, String pData) {
        mPackage = new GNetPackage(pCommandSet.getValue(), pData, false);
    }

    @Override
    protected Void onParseAckReply(byte[] pBuff) {
        return null;
    }
}
