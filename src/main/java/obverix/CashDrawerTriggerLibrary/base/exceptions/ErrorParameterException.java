package obverix.CashDrawerTriggerLibrary.base.exceptions;

/***
 * Thrown when a reply's data can not be turned into the value it should carry.
 */
public class ErrorParameterException extends Exception {
    /**
     * Constructor.
     *
     * @param pMessage - String, what is wrong with the data
     */
    public ErrorParameterException(String pMessage) {
        super(pMessage);
    }
}
