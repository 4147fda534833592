package org.peldevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.peldevo.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldevo.lyClient.ImageSwitcherActivity;
import org.peldevo.lyClient.MainActivity;
import org.peldevo.lyClient.NetErrorActivity;
import org.peldevo.lyClient.NewActivity;
import org.peldevo.lyClient.R;
import org.peldevo.lyClient.SystemSetActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    static final String SERVER = "http://127.0.0.1:9/";

    @Before
    public void configure() {
        // The first-run test removes isFirstRun rather than setting it, so a missing key is what
        // counts as the first run.
        settings().edit().putString("serverAddress", SERVER).putString("serverIndex", "index.html")
                .putString("localIndex", "demo/demo.html").putBoolean("isFirstRun", false).commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so the page load is already
     * queued when this returns; PushTest reuses it.
     */
    static <T extends FlyWebActivity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String url(FlyWebActivity activity) {
        // Loads and bridge replies are posted to the main looper. Without idling first,
        // getLastLoadedUrl could still return the previous URL, and the reload check in
        // bridgeCommandsOfTheScreens depends on this idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The bridge object that the screen registered on its page. */
    static FlyJsObject jsObject(FlyWebActivity activity) {
        return (FlyJsObject) shadowOf(activity.webView).getJavascriptInterface("FlyJsObject");
    }

    static String bridge(FlyWebActivity activity, String command, String argument) {
        return jsObject(activity).executeCommand(command, argument);
    }

    /**
     * A request for the main frame of SERVER with a null error is enough to make a screen start
     * NetErrorActivity.
     */
    static void failLoad(FlyWebActivity activity) {
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SERVER); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);
    }

    @Test
    public void mainLoadsTheIndexAndShowsTheImagesOnTheFirstRunOnly() {
        settings().edit().remove("isFirstRun").commit();
        // On the first run the index loads, ImageSwitcherActivity starts and the launch layer is
        // hidden at once. On later runs the launch layer stays until onPageFinished, which also
        // shows the bottom navigation.
        MainActivity first = open(MainActivity.class, null);
        assertEquals(SERVER + "index.html", url(first));
        assertEquals("org.peldevo.lyClient.ImageSwitcherActivity", nextStarted(first).getComponent().getClassName());
        assertEquals(View.GONE, first.findViewById(R.id.flyLaunchLayout).getVisibility());

        MainActivity later = open(MainActivity.class, null);
        assertNull(nextStarted(later));
        assertEquals(View.VISIBLE, later.findViewById(R.id.flyLaunchLayout).getVisibility());
        shadowOf(later.webView).getWebViewClient().onPageFinished(later.webView, SERVER);
        assertEquals(View.GONE, later.findViewById(R.id.flyLaunchLayout).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.navigation).getVisibility());

        // No page-finished call is made here, so the poll passing shows that the launch layer also
        // hides after a delay on its own.
        MainActivity waiting = open(MainActivity.class, null);
        waitFor(() -> waiting.findViewById(R.id.flyLaunchLayout).getVisibility() == View.GONE);
    }

    @Test
    public void mainFollowsAJumpUrl() {
        // The same intent is reused, and each putExtra replaces the previous jumpUrl. With target
        // _blank, MainActivity stays on its index and hands b.html to a NewActivity as indexPage.
        Intent intent = new Intent().putExtra("jumpUrl", "a.html");
        assertEquals(SERVER + "a.html", url(open(MainActivity.class, intent)));
        intent.putExtra("jumpUrl", "file:///android_asset/demo/demo.html");
        assertEquals("file:///android_asset/demo/demo.html", url(open(MainActivity.class, intent)));
        intent.putExtra("jumpUrl", "b.html").putExtra("target", "_blank");
        MainActivity main = open(MainActivity.class, intent);
        assertEquals(SERVER + "index.html", url(main));
        Intent next = nextStarted(main);
        assertEquals(NewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b.html", next.getStringExtra("indexPage"));
    }

    @Test
    public void bottomMenuLoadsItsPages() {
        MainActivity main = open(MainActivity.class, null);
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, SERVER);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        // Item i is expected to load pages[(i + 1) % 4]: navigation1 gives message.html, and on
        // the last pass (i = 3) navigation0 wraps round to index.html.
        String[] pages = {"index.html", "message.html", "work.html", "mine.html"};
        int[] items = {R.id.navigation1, R.id.navigation2, R.id.navigation3, R.id.navigation0};
        for (int i = 0; i < 4; i++) {
            navigation.setSelectedItemId(items[i]);
            assertEquals(SERVER + pages[(i + 1) % 4], url(main));
        }
    }

    @Test
    public void imageSwitcherSwipesAndClosesAfterTheLastImage() {
        // A swipe from x 100 to 0 moves forward and 0 to 100 moves back, so the images go index0,
        // index1, index0, index1. A forward swipe on index1 finishes the screen instead of
        // changing the image.
        Activity images = Robolectric.buildActivity(ImageSwitcherActivity.class).setup().get();
        ImageSwitcher switcher = images.findViewById(R.id.imageSwitcher1);
        swipe(switcher, 100, 0);
        assertEquals(R.drawable.index1, lastImage(switcher));
        swipe(switcher, 0, 100);
        assertEquals(R.drawable.index0, lastImage(switcher));
        swipe(switcher, 100, 0);
        assertTrue(!images.isFinishing());
        swipe(switcher, 100, 0);
        assertTrue(images.isFinishing());
    }

    /** The image that the switcher was last given (the host keeps it in its second child). */
    static int lastImage(ImageSwitcher switcher) {
        return shadowOf(((ImageView) switcher.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    static void swipe(View view, float fromX, float toX) {
        // Only a DOWN and an UP are sent, at the same y with zero times and no MOVE between, so
        // the 100-pixel x difference alone sets the direction.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void newActivityOpensItsPageAndKeepsItsExtraData() {
        // A relative indexPage is joined to the server address, and the extraData string is kept
        // in settings under newActivityExtraData; an asset URL is loaded as given.
        NewActivity page = open(NewActivity.class, new Intent().putExtra("indexPage", "n.html").putExtra("extraData", "{\"k\":1}"));
        assertEquals(SERVER + "n.html", url(page));
        assertEquals("{\"k\":1}", settings().getString("newActivityExtraData", null));
        page = open(NewActivity.class, new Intent().putExtra("indexPage", "file:///android_asset/x.html"));
        assertEquals("file:///android_asset/x.html", url(page));
    }

    @Test
    public void bridgeCommandsOfTheScreens() {
        MainActivity main = open(MainActivity.class, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Each command's effect is read right after the call, and nextStarted consumes the started
        // intent so that later checks see only newer ones.
        bridge(main, "newActivity", "p.html");
        assertEquals("p.html", nextStarted(main).getStringExtra("indexPage"));
        bridge(main, "local", "");
        assertEquals("file:///android_asset/demo/demo.html", url(main));
        bridge(main, "openInBrowser", "http://example.org/");
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/", view.getDataString());
        bridge(main, "showMsg", "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        bridge(main, "sysVerInfo", "");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2.2.6.202106160001"));
        bridge(main, "dirActivity", "1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        bridge(main, "dirActivity", "0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // The reload is posted to the main looper: it is not counted until url() idles the looper.
        bridge(main, "reload", "");
        assertEquals(0, shadowOf(main.webView).getReloadInvocations());
        url(main);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        bridge(main, "setBarFontDark", "true");
        // The status-bar change is applied asynchronously, so the LIGHT_STATUS_BAR bit is polled
        // rather than asserted at once.
        waitFor(() -> (main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        bridge(main, "setBarFontDark", "false");
        waitFor(() -> (main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0);
        jsObject(main).executeCommand("localStringSave", "key", "value");
        assertEquals("value", bridge(main, "localStringGet", "key"));
        // With a third argument as a callback name, the value comes back as a javascript: URL
        // calling cb with the command name, the code 200 and the value.
        jsObject(main).executeCommand("localStringGet", "key", "cb");
        assertEquals("javascript:cb('localStringGet','200','value');", url(main));
        // An unknown command returns its argument unchanged.
        assertEquals("echo", bridge(main, "unknown", "echo"));
        bridge(main, "closeActivity", "");
        assertTrue(main.isFinishing());

        // With localIndex empty, local shows a toast instead of loading anything.
        settings().edit().putString("localIndex", "").commit();
        MainActivity noLocal = open(MainActivity.class, null);
        bridge(noLocal, "local", "");
        assertEquals("未设置离线引导内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreShownCheckedAndStored() {
        MainActivity main = open(MainActivity.class, null);
        bridge(main, "sysSet", "");
        // sysSet starts SystemSetActivity, and the test builds it from that started intent so it
        // reads the same settings.
        Activity set = Robolectric.buildActivity(SystemSetActivity.class, nextStarted(main)).setup().get();
        EditText address = set.findViewById(R.id.etServerAddress);
        assertEquals(SERVER, address.getText().toString());
        assertEquals("index.html", ((EditText) set.findViewById(R.id.etServerIndex)).getText().toString());
        // An empty address, a non-http scheme and an address without a trailing slash are each
        // refused with a failure dialog, and the stored address stays SERVER.
        for (String bad : new String[]{"", "ftp://x/", "http://x"}) {
            address.setText(bad);
            ((SystemSetActivity) set).SystemSetActivity_btnSetSave_onClick(null);
            assertEquals("保存失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(SERVER, settings().getString("serverAddress", null));
        }
        // The scheme check ignores case, and the address is stored exactly as typed before the
        // screen finishes.
        address.setText("HTTPS://y/");
        ((SystemSetActivity) set).SystemSetActivity_btnSetSave_onClick(null);
        assertEquals("HTTPS://y/", settings().getString("serverAddress", null));
        assertTrue(set.isFinishing());

        // Seven title taps are enough to open a screen whose indexPage is the asset demo page.
        for (int i = 0; i < 7; i++) {
            ((SystemSetActivity) set).SystemSetActivity_title_onClick(null);
        }
        assertEquals("file:///android_asset/demo/demo.html", nextStarted(set).getStringExtra("indexPage"));
    }

    @Test
    public void failedLoadOpensTheErrorScreenWhoseChoiceReachesTheScreenBehind() {
        MainActivity main = open(MainActivity.class, null);
        failLoad(main);
        Intent error = nextStarted(main);
        assertEquals(NetErrorActivity.class.getName(), error.getComponent().getClassName());
        NetErrorActivity screen = Robolectric.buildActivity(NetErrorActivity.class, error).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Over MainActivity the first back press only arms the exit and the second finishes. Its
        // OK result, delivered back to main, makes main finish too.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(!screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(error, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(main.isFinishing());

        NewActivity page = open(NewActivity.class, new Intent().putExtra("indexPage", "n.html"));
        failLoad(page);
        // Opened from NewActivity, a single back press closes the error screen with
        // RESULT_CANCELED.
        screen = Robolectric.buildActivity(NetErrorActivity.class, nextStarted(page)).setup().get();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void debugErrorScreenMenuExitsOpensSettingsOrTheDemo() {
        // With the debuggable flag, the error screen's context menu offers exit, settings and the
        // demo. FIRST + 1 starts SystemSetActivity, FIRST + 2 returns a result that makes main
        // load the asset demo, and FIRST returns exit set to true.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity main = open(MainActivity.class, null);
        failLoad(main);
        Intent error = nextStarted(main);
        NetErrorActivity screen = Robolectric.buildActivity(NetErrorActivity.class, error).setup().get();
        screen.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        assertEquals(SystemSetActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        screen.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2));
        shadowOf(main).receiveResult(error, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("file:///android_asset/demo/demo.html", url(main));
        screen = Robolectric.buildActivity(NetErrorActivity.class, error).setup().get();
        screen.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("exit", false));
    }
}
