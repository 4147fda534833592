package org.peldevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/** Shared steps of the tests: a stub server on free ports, waiting on the main looper. */
public class TestSupport {
    public static int httpPort;

    /** Starts a stub server on a new folder, and points the app's settings at it. */
    public static StubServer server(Path root) throws Exception {
        httpPort = freePort();
        StubServer server = new StubServer(httpPort, freePort(), root).start();
        settings().edit().putString("serverAddress", address()).commit();
        return server;
    }

    /** A new folder with the given files: name, content, name, content... */
    public static Path folder(String... files) throws Exception {
        Path root = Files.createTempDirectory("www");
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(root.resolve(files[i]).getParent());
            Files.write(root.resolve(files[i]), files[i + 1].getBytes("UTF-8"));
        }
        return root;
    }

    public static String address() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    public static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("systemConfig", Context.MODE_PRIVATE);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for fifteen seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        boolean done = false;
        for (int i = 0; i < 750 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
            if (!done) {
                LockSupport.parkNanos(20000000);
            }
        }
        assertTrue("timed out", done);
    }

    /** FileProvider keeps each authority's folders in a static cache, and each test has new folders. */
    public static void forgetFileProviderFolders() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Clicks the dialog's button, and runs what the click posted. */
    public static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the activity to start another, and returns that one's intent. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    /** The web view that the activity shows, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
