/*
 * Drives the JavaScript bridge of a fresh MainActivity under Robolectric, issuing commands as the
 * page would. Each test then checks the javascript: URL the page receives, the dialogs shown, the
 * activities started and the permissions requested. Commands run in two forms: one returns the
 * result, the other names a page callback that is invoked later. Tests that wait on worker threads
 * use waitFor, which drains the main looper until the expected URL appears.
 */
package org.peldevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.peldevo.TestSupport.*;
import static org.peldevo.activity.WebScreensTest.jsObject;
import static org.peldevo.activity.WebScreensTest.open;
import static org.peldevo.activity.WebScreensTest.url;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldevo.lyClient.MainActivity;
import org.peldevo.lyClient.PhotoActivity;
import org.peldevo.saoMiao.CustomCaptureActivity;
import org.peldevo.saoMiao.CustomCaptureHActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity main;
    FlyJsObject bridge;

    @Before
    public void openMain() {
        // Points the app at a local address and marks the first run as done before each test opens
        // MainActivity.
        settings().edit().putString("serverAddress", "http://127.0.0.1:9/").putBoolean("isFirstRun", false).commit();
        main = open(MainActivity.class, null);
        bridge = jsObject(main);
    }

    /**
     * The synchronous form returns the result as text, or null.
     */
    private String call(String command, String argument) {
        return bridge.executeCommand(command, argument);
    }

    /**
     * The callback form returns nothing; the result shows up later as the page's last loaded URL.
     */
    private void call(String command, String argument, String callback) {
        bridge.executeCommand(command, argument, callback);
    }

    /**
     * The URL expected for a callback: js("cb","dbRunSql_i","200","ok") gives
     * javascript:cb('dbRunSql_i','200','ok');.
     */
    private static String js(String function, String command, String code, String message) {
        return "javascript:" + function + "('" + command + "','" + code + "','" + message + "');";
    }

    @Test
    public void pickedDateAndTimeReachThePage() {
        call("input_SelectDate", "2021-06-16", "onDate");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2021, date.getDatePicker().getYear());
        // Month 0 is January, so the page must receive 2022-01-05.
        date.updateDate(2022, 0, 5);
        click(date, AlertDialog.BUTTON_POSITIVE);
        assertEquals(js("onDate", "input_SelectDate", "200", "2022-01-05"), url(main));

        // An empty value starts the picker at the current date.
        call("input_SelectDate", "", "onDate");
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getDatePicker().getYear());

        call("input_SelectTime", "08:30", "onTime");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        click(time, AlertDialog.BUTTON_POSITIVE);
        assertEquals(js("onTime", "input_SelectTime", "200", "09:05"), url(main));
    }

    @Test
    public void databaseCommands() {
        assertEquals("ok", call("dbRunSql", "{\"code\":\"c\",\"sql\":\"create table t(name text, n integer)\"}"));
        call("dbRunSql", "{\"code\":\"i\",\"sql\":\"insert into t values('a', 2), ('b', 1), ('c', 3)\"}", "cb");
        // The reply's command is dbRunSql_ plus the code field of the request, here i.
        assertEquals(js("cb", "dbRunSql_i", "200", "ok"), url(main));
        // A failing statement returns text that contains SQLite's error message.
        assertTrue(call("dbRunSql", "{\"code\":\"x\",\"sql\":\"insert into none values(1)\"}").contains("no such table"));
        assertEquals("1", call("dbCheckTable", "t"));
        assertEquals("0", call("dbCheckTable", "none"));
        call("dbCheckTable", "t", "cb");
        assertEquals(js("cb", "dbCheckTable_t", "200", "1"), url(main));
        String query = "{\"code\":\"q\",\"table\":\"t\",\"columns\":[\"name\",\"n\"],\"where\":\"n>?\",\"where_paras\":[\"1\"],\"orderBy\":\"n desc\"}";
        // n>? with parameter 1 keeps c(3) and a(2), and drops b(1). Ordering is n descending, and
        // every value comes back as a string.
        assertEquals("[{\"name\":\"c\",\"n\":\"3\"},{\"name\":\"a\",\"n\":\"2\"}]", call("dbGetData", query));
        call("dbGetData", query.replace("\"t\"", "\"none\""), "cb");
        // A failed query on the callback form is reported with code 500.
        assertTrue(url(main).startsWith("javascript:cb('dbGetData_q','500','no such table"));
    }

    @Test
    public void scannedCodesReachTheCallback() {
        // "+" opens the portrait capture screen. "==" opens the landscape one, with EAN_13 among
        // its formats.
        call("scanCode", "+", "onScan");
        Intent scan = nextStarted(main);
        assertEquals(CustomCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // SCAN_RESULT is the extra the scan parser reads as the contents.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234"));
        assertEquals(js("onScan", "scanCode", "200", "6901234"), url(main));

        call("scanCode", "==", "onScan");
        scan = nextStarted(main);
        assertEquals(CustomCaptureHActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("EAN_13"));

        call("scanCode", "-", "onKeys");
        // Shift before A makes it uppercase, so the keys give Ab1, which Enter sends.
        for (int key : new int[]{KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(js("onKeys", "scanCode", "200", "Ab1"), url(main));
        call("scanCode", "--", "onKeys");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        // After "--", the bridge does not consume Enter, so the key falls through and returns
        // false.
        assertTrue(!main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));

        call("scanCode", "N:数量", "onInput");
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = (EditText) shadowOf(input).getView();
        // The N: prefix gives an input dialog that accepts decimal numbers.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, entry.getInputType());
        entry.setText("12");
        click(input, AlertDialog.BUTTON_POSITIVE);
        assertEquals(js("onInput", "scanCode", "200", "12"), url(main));
    }

    @Test
    public void locationIsAskedForThenReported() {
        // Without permission, getLocation returns null and asks for permission with code 36360.
        assertNull(call("getLocation", ""));
        assertEquals(36360, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with the
        // REQUEST_PERMISSIONS action.
        assertTrue(nextStarted(main).getAction().endsWith("REQUEST_PERMISSIONS"));
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(1000);
        location.setLongitude(104.5);
        location.setLatitude(30.25);
        location.setAltitude(500);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // With permission and a stored GPS fix, the fix comes back as JSON built from time,
        // longitude, latitude and altitude.
        assertEquals("{\"time\":1000,\"longitude\":104.5,\"latitude\":30.25,\"altitude\":500}", call("getLocation", ""));
        // No further permission request once permission is held.
        assertNull(nextStarted(main));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        bridge.startLocation(1);
        assertEquals(3636, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting code 3636 goes through onRequestPermissionsResult to startLocation_do, which
        // creates the location client.
        main.onRequestPermissionsResult(3636, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(bridge.mLocationClient != null);
        AMapLocation reported = new AMapLocation(LocationManager.GPS_PROVIDER);
        reported.setLatitude(30.25);
        reported.setLongitude(104.5);
        reported.setAddress("成都");
        // The listener passes latitude, longitude and address to the page's onLocationChanged.
        bridge.mLocationListener.onLocationChanged(reported);
        assertEquals("javascript:onLocationChanged('30.25','104.5','成都');", url(main));
        bridge.stopLocation();
        assertNull(bridge.mLocationClient);
    }

    @Test
    public void downloadSavesTheFileAndReportsItsPath() throws Exception {
        StubServer server = server(folder("files/report.txt", "报表"));
        try {
            call("downloadFile", address() + "files/report.txt", "onFile");
            File saved = new File(main.getExternalFilesDir(null), "download/report.txt");
            // The download runs on its own thread, so the test polls for the reply that carries
            // the saved path.
            waitFor(() -> js("onFile", "downloadFile", "200", saved.getPath()).equals(url(main)));
            assertEquals("报表", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            // A missing file makes the server answer with an error status, which comes back as
            // code 500.
            call("downloadFile", address() + "files/none.txt", "onFile");
            waitFor(() -> url(main).startsWith("javascript:onFile('downloadFile','500',"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileInputGetsThePhotoScreensUri() {
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The chrome client is called directly; the null params are fine because the client does
        // not read them.
        shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, callback, null);
        Intent photo = nextStarted(main);
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getBooleanExtra("webView_input_file", false));
        Uri picture = Uri.parse("file:///sdcard/a.jpg");
        // A picked file comes back as a one-element array.
        shadowOf(main).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);

        shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, callback, null);
        // A cancelled pick with no data gives the callback null.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
