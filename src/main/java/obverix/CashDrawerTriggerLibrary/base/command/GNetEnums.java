package obverix.CashDrawerTriggerLibrary.base.command;

/***
 * Codes of the GNet protocol.
 */
public class GNetEnums {
    /**
     * Command codes of the requests, and the code of the device's events.
     */
    public enum CommandSet {
        GET_STATUS('G'),
        SET_STATUS('S'),
        OPEN_DRAWER('O'),
        SAVE_SETTING('W'),
        LOGIN('L'),
        LOGOUT('Q'),
        EVENT('E');

        private final char mValue;

        CommandSet(char pValue) {
            mValue = pValue;
        }

        /**
         * Gets the code as it stands in a package.
         *
         * @return the code
         */
        public char getValue() {
            return mValue;
        }
    }
}
