package obverix.CashDrawerTriggerLibrary.base.command;

import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/***
 * A request to the device: the package to send, and how its ACK reply turns into a T.
 */
public abstract class GNetCommand<T> {
    /**
     * The request package, made by the subclass.
     */
    protected GNetPackage mPackage;

    /**
     * Gets the bytes to send.
     *
     * @return the request frame
     */
    public byte[] toBytes() {
        return mPackage.toBytes();
    }

    /**
     * Turns the device's reply into the value.
     *
     * @param pReply - GNetPackage, the ACK or NAK reply
     * @return the value of an ACK
     * @throws ErrorParameterException on a NAK, with its reason, or on data that does not parse
     */
    public T parseReply(GNetPackage pReply) throws ErrorParameterException {
        if (pReply.isACK()) {
            return onParseAckReply(pReply.getParameters());
        }
        byte[] reason = pReply.getParameters();
        throw new ErrorParameterException(reason == null ? "NAK" : new String(reason));
    }

    /**
     * Parses the data of an ACK reply.
     *
     * @param pBuff - byte[], the data, or null when there is none
     * @return the value
     * @throws ErrorParameterException when the data does not parse
     */
    protected abstract T onParseAckReply(byte[] pBuff) throws ErrorParameterException;
}
