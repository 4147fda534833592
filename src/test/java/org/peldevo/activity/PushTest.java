/*
 * Drives the push service end to end against a local stub WebSocket server under Robolectric.
 * Before each test, the main screen's bridge command asks for the foreground-service permission
 * under request code 3. The test grants it and replays the resulting start intent through a
 * ServiceController, so the service connects and the stub counts one client. Tests then push raw
 * frames from the server and read notifications back by message ID, or cut the connection and
 * advance the main looper to see the heartbeat connect again. After each test the service is
 * destroyed if its RUNNING flag is still set, and then the server stops.
 */
package org.peldevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.peldevo.TestSupport.*;
import static org.peldevo.activity.WebScreensTest.jsObject;
import static org.peldevo.activity.WebScreensTest.open;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldevo.lyClient.MainActivity;
import org.peldevo.service.FlyMsgService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    StubServer server;
    MainActivity main;
    /**
     * Replaced by heartbeatConnectsWhenTheFirstTryFails, so stop() always destroys whichever
     * service is current.
     */
    ServiceController<FlyMsgService> service;
    NotificationManager notifications;

    @Before
    public void connect() throws Exception {
        // Only the WebSocket side of the stub is used here, so an empty temporary folder is enough
        // to serve.
        server = server(Files.createTempDirectory("www"));
        // Clearing the first-run flag lets MainActivity open without starting its first-run image
        // screen.
        settings().edit().putBoolean("isFirstRun", false).commit();
        main = open(MainActivity.class, null);
        String url = "ws://127.0.0.1:" + server.wsPort() + "/";
        jsObject(main).executeCommand("startWsService", url);
        // The bridge command does not start the service itself; it requests a permission with code
        // 3, and answering that request as granted is what starts it.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.FOREGROUND_SERVICE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric records started services instead of running them, so the intent is read back
        // and fed to buildService; startCommand(0, 1) passes flags 0 and start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(url, start.getStringExtra("webSocketUrl"));
        assertEquals("通知服务启动！", ShadowToast.getTextOfLatestToast());
        service = Robolectric.buildService(FlyMsgService.class, start).create().startCommand(0, 1);
        // The connection opens on another thread, so this polls until the stub counts exactly one
        // client.
        waitFor(() -> server.clients() == 1);
        notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        // The stop test destroys the service itself, and this check keeps it from being destroyed
        // a second time.
        if (FlyMsgService.RUNNING) {
            service.destroy();
        }
        server.stop();
    }

    private WebSocketClient client() {
        // Read by reflection on each call instead of being cached, so it reflects the service's
        // field at the moment of the check.
        return ReflectionHelpers.getField(service.get(), "webSocketClient");
    }

    /**
     * Tests pass the message's msgID as id, because a valid message is posted under its msgID;
     * this waits for it because frames are handled off the test thread.
     */
    private Notification push(String message, int id) {
        server.push(message);
        waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void stopWsServiceStopsTheServiceAndItsConnection() {
        jsObject(main).executeCommand("stopWsService", "");
        assertEquals(FlyMsgService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        waitFor(() -> server.clients() == 0);
    }

    @Test
    public void messagesBecomeNotificationsThatOpenTheirPage() {
        // Neither a frame that is not JSON nor a statusCode other than 200 may post anything.
        // Message 6 is looked for only after message 7 has posted, which relies on frames arriving
        // in order on the one connection.
        server.push("not json");
        server.push("{\"statusCode\":\"500\",\"msgID\":\"6\",\"contentTitle\":\"t\",\"contentText\":\"x\"}");
        Notification notification = push("{\"statusCode\":\"200\",\"msgID\":\"7\",\"contentTitle\":\"审批\",\"contentText\":\"有新的待办\","
                + "\"ticker\":\"新消息\",\"jumpUrl\":\"todo.html\",\"badgeNumber\":5,\"extraData\":{\"target\":\"_blank\"}}", 7);
        assertNull(shadowOf(notifications).getNotification(6));
        assertEquals("审批", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有新的待办", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("新消息", notification.tickerText.toString());
        assertEquals(5, notification.number);
        // The tap opens MainActivity with jumpUrl copied as an extra and target lifted out of
        // extraData as its own extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("todo.html", tap.getStringExtra("jumpUrl"));
        assertEquals("_blank", tap.getStringExtra("target"));
    }

    @Test
    public void brandsWithTheirOwnBadgeGetNoCountOnTheNotification() {
        // BRAND is overwritten by reflection. For the first value, the count of 3 goes out as a
        // BADGE_COUNT_UPDATE broadcast and notification.number stays 0. The second value also
        // leaves number at 0.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
        Notification notification = push("{\"statusCode\":\"200\",\"msgID\":\"8\",\"contentTitle\":\"a\",\"contentText\":\"b\",\"badgeNumber\":3}", 8);
        assertEquals(0, notification.number);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HONOR");
        assertEquals(0, push("{\"statusCode\":\"200\",\"msgID\":\"9\",\"contentTitle\":\"a\",\"contentText\":\"b\",\"badgeNumber\":3}", 9).number);
    }

    @Test
    public void heartbeatConnectsAgainAfterADrop() {
        server.dropClients();
        // Both sides are awaited so that the reconnect seen later cannot be the old connection
        // closing late.
        waitFor(() -> server.clients() == 0 && client().isClosed());
        // This runs every main-looper task due in the next 30 seconds; the test expects a
        // heartbeat tick in that window to connect again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.clients() == 1);
    }

    @Test
    public void heartbeatConnectsWhenTheFirstTryFails() throws Exception {
        // The service is rebuilt against a free port where nothing listens yet, so its first
        // connect fails and the client closes. The stub then starts with that port as its second
        // constructor argument, which is the one the client dials.
        service.destroy();
        server.stop();
        int port = freePort();
        service = Robolectric.buildService(FlyMsgService.class, new Intent().putExtra("webSocketUrl", "ws://127.0.0.1:" + port + "/")).create().startCommand(0, 1);
        waitFor(() -> client().isClosed());
        server = new StubServer(freePort(), port, Files.createTempDirectory("www")).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.clients() == 1);
    }
}
