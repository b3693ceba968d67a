package obverix.CashDrawerTriggerLibrary;

/***
 * State of the cash drawer, in the order of the digits the device reports (0 to 3).
 */
public enum CashDrawerStatus {
    Close,
    Open,
    AlertForOpen,
    WithoutSensor
}
