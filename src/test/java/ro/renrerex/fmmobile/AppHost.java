package ro.renrerex.fmmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host here (the README's start command, not a test): starts the stand-in server,
 * launches the launcher activity MenuActivity under Robolectric, prints the texts of the screen a
 * user sees and saves a PNG of it as target/screen.png.
 */
public class AppHost {
    static final String PNG = "target/screen.png";

    public static void main(String[] args) {
        // what surefire's argLine gives the tests, set before anything touches the network
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        System.setProperty("javax.net.ssl.trustStore", "target/stub-server/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        // the server's listener thread would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {
        @Test
        public void launch() throws Exception {
            fleetserver.FleetServer.start();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MenuActivity.class);
            List<Activity> stack = new ArrayList<>();
            stack.add(Robolectric.buildActivity(MenuActivity.class, launcher).setup().get());
            // the screens started over the menu (the splash, the login) come up in turn
            for (int i = 0; i < stack.size(); i++) {
                List<Intent> started = new ArrayList<>();
                Intent next;
                while ((next = shadowOf(stack.get(i)).getNextStartedActivity()) != null)
                    started.add(0, next); // the most recent comes first
                for (Intent intent : started) {
                    Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.add(Robolectric.buildActivity(c, intent).setup().get());
                }
            }
            // let the splash run its time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity front = null;
            for (Activity a : stack)
                if (!a.isFinishing())
                    front = a;

            System.out.println("Screen: " + front.getClass().getSimpleName());
            View root = front.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(PNG)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + PNG + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }

        private static void printTexts(View v) {
            if (!v.isShown())
                return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                if (t.getText().length() > 0)
                    System.out.println("  " + t.getText());
                else if (t.getHint() != null)
                    System.out.println("  [" + t.getHint() + "]");
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
