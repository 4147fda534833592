/*
 * Checks the startup screen: default settings on first start, the version check against a stub
 * HTTP server serving client/AppVersionInfo.json, and every path that leads on to MainActivity.
 * The launch helper serves a version file along with an update package whose content is "apk". A
 * VersionCode of 16 goes straight on, while 17 brings up an update dialog whose buttons either
 * download and install, after a storage permission request, or continue. Empty or non-JSON
 * answers, no server at all and a debuggable build each continue to MainActivity, the first three
 * with a toast.
 */
package org.peldevo.lyClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.peldevo.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * versionCode and updateType are spliced into the JSON unquoted, so they are sent as numbers.
     */
    private LaunchActivity launch(int versionCode, int updateType) throws Exception {
        server = server(folder("client/AppVersionInfo.json", "{\"UpdateFile\":\"new.apk\",\"UpdateType\":" + updateType
                + ",\"VersionAbout\":\"修复问题\",\"VersionCode\":" + versionCode + ",\"VersionName\":\"3.0\"}",
                "client/new.apk", "apk"));
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /**
     * The dialog is shown after the version answer arrives off the main thread, so this polls for
     * it.
     */
    private AlertDialog updateDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startsAndReachesMainActivity() throws Exception {
        LaunchActivity activity = launch(16, 1);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void firstStartStoresTheDefaults() {
        // No server and no saved settings: the defaults written here give the address the other
        // tests' stub is reached at.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals("http://127.0.0.1:8888/", settings().getString("serverAddress", null));
        assertEquals("index.html", settings().getString("serverIndex", null));
        assertEquals("demo/demo.html", settings().getString("localIndex", null));
    }

    @Test
    public void answersWithoutAVersionGoOnToMainActivityWithAToast() throws Exception {
        for (String answer : new String[]{"", "not json"}) {
            server = server(folder("client/AppVersionInfo.json", answer));
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
            // An empty answer gets its own wording in the toast, while any other unusable answer
            // is quoted back in it.
            assertTrue(ShadowToast.getTextOfLatestToast().contains(answer.isEmpty() ? "为空" : "not json"));
            server.stop();
        }
        // Clearing the field makes stop() skip the already stopped server, and the launch below
        // finds nothing listening.
        server = null;
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("服务器返回信息为"));
    }

    @Test
    public void newerVersionAsksForStorageThenDownloadsAndInstalls() throws Exception {
        forgetFileProviderFolders();
        LaunchActivity activity = launch(17, 0);
        AlertDialog dialog = updateDialog();
        assertEquals("版本升级3.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // A denial only shows a toast; the same request answered as granted then starts the
        // download.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请求存储失败，无法更新！", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The first started activity is skipped; the install intent is the one after it.
        nextStarted(activity);
        Intent install = started(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved as update/new.apk under the app's external files folder, byte for
        // byte as served.
        assertEquals("apk", new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "update/new.apk").toPath())));
    }

    @Test
    public void cancelOfAnOptionalUpdateGoesOnToMainActivity() throws Exception {
        LaunchActivity activity = launch(17, 1);
        click(updateDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void debuggableBuildSkipsTheCheck() {
        // The flag is set before building the screen, so no server is needed and MainActivity is
        // the very next start.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
