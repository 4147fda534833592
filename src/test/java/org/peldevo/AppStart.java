/*
 * Repeats 200 rounds, 100 ms apart. Each round drains the main looper, then checks every open
 * screen for the next activity it started and for the last URL its web view loaded. Intents aimed
 * at this package become new Robolectric activities and join the scan; all other intents are only
 * printed. Each screen's URL is printed only when it differs from the last one seen.
 */
package org.peldevo;

import static org.peldevo.TestSupport.webView;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app under Robolectric through the manifest's launcher intent, against the
 * server address in its settings (the stub server's by default), for 20 seconds, and prints each
 * screen that opens and each URL that its web views load. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Screens in opening order. Each round iterates over a copy, because open adds to the list
     * during the loop.
     */
    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, String> urls = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Activity screen : new ArrayList<>(screens)) {
                Intent next = shadowOf(screen).getNextStartedActivity();
                // Implicit intents and intents for other packages are printed, not started.
                if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    open(next);
                } else if (next != null) {
                    System.out.println("intent: " + next);
                }
                WebView webView = webView(screen.getWindow().getDecorView());
                String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
                // put returns the previous URL, so loading the same URL again prints nothing.
                if (url != null && !url.equals(urls.put(screen, url))) {
                    System.out.println("url: " + url);
                }
            }
            // 200 rounds × 100 ms is the 20-second run, with time for background threads such as
            // network loads to progress.
            LockSupport.parkNanos(100000000);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("screen: " + type.getSimpleName());
        // setup takes the activity through create, start and resume until it is visible.
        screens.add(Robolectric.buildActivity(type, intent).setup().get());
    }
}
