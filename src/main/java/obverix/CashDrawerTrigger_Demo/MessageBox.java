package obverix.CashDrawerTrigger_Demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message in an AlertDialog as soon as it is made. A null title shows none, and a null
 * button listener just closes the box.
 */
public class MessageBox {
    public MessageBox(Context context, String title, String message, boolean cancelable) {
        this(context, title, message, cancelable, "OK", null);
    }

    public MessageBox(Context context, String title, String message, boolean cancelable,
                      String buttonText, DialogInterface.OnClickListener listener) {
        this(context, title, message, cancelable, buttonText, listener, null, null);
    }

    public MessageBox(Context context, String title, String message, boolean cancelable,
                      String yesText, DialogInterface.OnClickListener yesListener,
                      String noText, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(yesText, yesListener);
        if (noText != null) {
            builder.setNegativeButton(noText, noListener);
        }
        builder.show();
    }
}
