/*
 * Runs as a command-line program: it hands its arguments to the single JUnit test through the
 * start.steps system property and exits with 0 only if that test passes. The test keeps one
 * current screen. After each step it idles the main looper so that posted work runs, and if the
 * screen started another activity, it builds that activity from the intent and makes it current.
 * show clears the latest toast and the last sent SMS once it prints them, so each is reported only
 * once.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.example.sqlmessageapp.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's launcher, run under Robolectric: starts the SQL Server stand-in with the schema
 * and the sample rows, points the app's database setting at it, sets up the phone's SMS service, grants SEND_SMS as the phone's owner would and opens
 * MainActivity as the launcher would. Each argument presses a button or menu item by its id on the screen
 * shown (btn_queue_detail, db_settings, ...), types into a field (txtSearch=ali), opens MainActivity
 * again (launch) or waits for the app's background work (wait=SECONDS). After each step the screen's
 * texts are printed and its screenshot is written to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private int step;

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (SqlServer sqlServer = new SqlServer(0, "src/main/sql/schema.sql", "stubs/sample.sql")) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ipAddress", "127.0.0.1:" + sqlServer.getPort()).commit();
            SmsService.install();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
            Activity screen = Robolectric.setupActivity(MainActivity.class);
            show(screen);
            for (String argument : System.getProperty("start.steps").trim().split("\\s+")) {
                if (argument.isEmpty()) continue;
                String[] typed = argument.split("=", 2);
                int id = screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName());
                View view = screen.findViewById(id);
                if (argument.equals("launch")) {
                    screen = Robolectric.setupActivity(MainActivity.class);
                } else if (typed[0].equals("wait")) {
                    Thread.sleep(1000L * Integer.parseInt(typed[1]));
                } else if (typed.length == 2) {
                    ((TextView) view).setText(typed[1]);
                } else if (view != null) {
                    view.performClick();
                } else {
                    shadowOf(screen).clickMenuItem(id);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
                show(screen);
            }
        }
    }

    private void show(Activity screen) throws IOException {
        System.out.println("== " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (sms.getLastSentMultipartTextMessageParams() != null) {
            System.out.println("   last SMS sent: to " + sms.getLastSentMultipartTextMessageParams().getDestinationAddress()
                    + ", in " + sms.getLastSentMultipartTextMessageParams().getParts().size() + " part(s)");
            sms.clearLastSentMultipartTextMessageParams();
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (step++) + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            String check = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("   " + name + check + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
