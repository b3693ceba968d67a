package obverix.CashDrawerTriggerLibrary.base;

/***
 * A package of the device protocol: what a received or sent frame tells about itself.
 */
public interface ProtocolPackage {
    /**
     * Gets the command code.
     *
     * @return the command code
     */
    int getCommandSet();

    /**
     * Checks if is event.
     *
     * @return true, if the package was sent by the device unrequested
     */
    boolean isEvent();

    /**
     * Checks if is ACK.
     *
     * @return true, if is ACK
     */
    boolean isACK();

    /**
     * Checks if is NAK.
     *
     * @return true, if is NAK
     */
    boolean isNAK();

    /**
     * Gets the event id.
     *
     * @return the event id
     */
    int getEventID();

    /**
     * Gets the bytes data.
     *
     * @return the data bytes, or null when there are none
     */
    byte[] getParameters();

    /**
     * Checks if is check error.
     *
     * @return true, if the frame is broken
     */
    boolean isCheckError();

    /**
     * Gets the whole frame.
     *
     * @return a copy of the frame's bytes
     */
    byte[] toBytes();
}
