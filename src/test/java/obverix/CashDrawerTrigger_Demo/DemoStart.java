/*
 * A runnable demo rather than a check: it launches ConnectActivity with a DT205 and a DT305 in
 * range, prints the text of each shown view, and draws the whole window into a PNG under target.
 * GraphicsMode NATIVE makes draw put real pixels into the bitmap.
 */
package obverix.CashDrawerTrigger_Demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: a phone with a DT205 and a DT305 in range launches ConnectActivity. Prints the texts
 * the screen shows and saves it as target/connect-activity.png.
 * Run with: mvn -q test -Dtest=DemoStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {
    @Test
    public void start() throws Exception {
        Host.setUp(true);
        Host.dt205();
        Host.dt305();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // One second of idling gets past the splash, so the captured screen is the one after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does under a Maven build, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/connect-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/connect-activity.png");
    }

    private static void print(View pView) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole, with its children.
        if (!pView.isShown()) {
            return;
        }
        if (pView instanceof TextView) {
            System.out.println("  " + pView.getClass().getSimpleName() + ": " + ((TextView) pView).getText());
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                print(((ViewGroup) pView).getChildAt(i));
            }
        }
    }
}
