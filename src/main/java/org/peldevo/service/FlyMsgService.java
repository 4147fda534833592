/*
 * Runs a foreground Android service that keeps a WebSocket connection to the URL passed in its
 * start intent and turns incoming JSON messages into notifications. The static StartService and
 * StopService methods launch and stop it through one shared static intent, and the RUNNING flag,
 * set in onStartCommand and cleared in onDestroy, makes StartService do nothing while the service
 * runs. onStartCommand opens the client and schedules a heartbeat Runnable on a Handler. Every 30
 * seconds the Runnable sends an empty frame if the connection is open, or rebuilds the client
 * without starting a second heartbeat. Incoming text goes through ShowMessage, which reads the
 * fields and asks ShowBadge whether the badge count belongs in the notification.
 */
package org.peldevo.service;

import android.app.NotificationChannel;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.net.URI;

import org.peldevo.utils.FlyNotificationHelper;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class FlyMsgService extends Service {

    public static boolean RUNNING = false;
    /**
     * Kept so StopService stops the same component; it is null before the first StartService and
     * after StopService, when StopService does nothing.
     */
    public static Intent intent_FlyMsgService;

    public static void StartService(Context context, String webSocketUrl) {
        if (!FlyMsgService.RUNNING) {
            intent_FlyMsgService = new Intent(context, FlyMsgService.class);
            intent_FlyMsgService.putExtra("webSocketUrl", webSocketUrl);

            // From API 26 a service started this way must call startForeground soon after
            // starting, which onStartCommand does on every command.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent_FlyMsgService);
            }
            else {
                context.startService(intent_FlyMsgService);
            }

            Toast.makeText(context, "通知服务启动！", Toast.LENGTH_SHORT).show();
        }
    }

    public static void StopService(Context context) {
        if (intent_FlyMsgService != null) {
            context.stopService(intent_FlyMsgService);
            intent_FlyMsgService = null;
            Toast.makeText(context, "通知服务停止！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 30 * 1000 = 30000 ms, used both as the repost delay and as the minimum gap checked inside
     * the Runnable.
     */
    private final long HEART_BEAT_RATE = 30 * 1000; //毫秒
    WebSocketClient webSocketClient = null;
    NotificationChannel channel = null;
    private String webSocketUrl;
    private long webSocketHeartBeatSendTime = 0;
    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * service, and the heartbeat runs on that thread.
     */
    private final Handler webSocketHeartBeatHandler = new Handler();
    Runnable webSocketHeartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // webSocketHeartBeatSendTime starts at 0, so the first run after the first connect's
            // 30000 ms delay always passes this check (now − 0 ≥ 30000).
            if ((System.currentTimeMillis() - webSocketHeartBeatSendTime) >= HEART_BEAT_RATE) {
                if (webSocketClient.isOpen()) {
                    // An empty text frame is enough to keep the connection in use.
                    webSocketClient.send("");
                }
                else {
                    if (webSocketClient != null) {
                        webSocketClient.close();
                        webSocketClient = null;
                    }
                    //重连
                    WebSocketClientStart(webSocketUrl, false);
                }
                // Set after both the send and the reconnect, so the next check measures from this
                // moment.
                webSocketHeartBeatSendTime = System.currentTimeMillis();
            }
            webSocketHeartBeatHandler.postDelayed(this, HEART_BEAT_RATE);//每隔一定的时间，对长连接进行一次心跳检测
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FlyMsgService.RUNNING = true;
        // The URL is read on every start command and later reused by the heartbeat's reconnect.
        webSocketUrl = intent.getStringExtra("webSocketUrl");

        // Connect only when there is no client or it has closed, so repeated start commands do
        // not open a second connection while one is open or still connecting.
        if (webSocketClient == null) {
            WebSocketClientStart(webSocketUrl, true);
        }
        else if (webSocketClient.isClosed()) {
            WebSocketClientStart(webSocketUrl, true);
        }

        // Created once per service instance and shared by the foreground notification and every
        // message notification.
        if (channel == null) {
            channel = FlyNotificationHelper.createChannel("flyNotificationChannel_001", "青川消息通知", "需处理的业务信息通知推送");
        }

        startForeground(1, FlyNotificationHelper.startForeground(this, channel, 1));

        // After the system kills and restarts the service, the same intent is delivered again, so
        // the URL is not lost.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Removing the callbacks first keeps the heartbeat from reconnecting after the client is
        // closed below.
        webSocketHeartBeatHandler.removeCallbacks(webSocketHeartBeatRunnable);
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        super.onDestroy();
        stopForeground(true);
        FlyMsgService.RUNNING = false;
    }

    private void WebSocketClientStart(String webSocketUrl, boolean heartBeatStart) {
        try {
            // Only onMessage does any work; open, close and error events are ignored, and
            // reconnecting is left to the heartbeat.
            webSocketClient = new WebSocketClient(new URI(webSocketUrl)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                }

                @Override
                public void onMessage(String message) {
                    ShowMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {

                }

                @Override
                public void onError(Exception ex) {

                }
            };
            // connect() returns without waiting for the handshake, so the client may still be
            // connecting when this method returns.
            webSocketClient.connect();
            // The heartbeat starts whether or not this first connect succeeds, so that a server
            // that is not reachable yet is tried again; a start command replaces any earlier chain.
            if (heartBeatStart) {
                webSocketHeartBeatHandler.removeCallbacks(webSocketHeartBeatRunnable);
                webSocketHeartBeatHandler.postDelayed(webSocketHeartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
            }

        }
        catch (Exception ex) {
            // A URL that cannot be parsed throws before the assignment, so the field keeps its
            // earlier value and no heartbeat is scheduled by this call.
            ex.printStackTrace();
        }
    }

    private void ShowMessage(String message) {
        try {
            JSONObject jsonObj = new JSONObject(message);
            // Other status codes are ignored. getString also turns a numeric 200 into "200", so
            // that value matches too.
            if (jsonObj.has("statusCode") && "200".equals(jsonObj.getString("statusCode"))) {
                // If msgID, contentTitle or contentText is missing, a JSONException is thrown and
                // the message is dropped at the catch below.
                int msgId = Integer.parseInt(jsonObj.getString("msgID"));
                String contentTitle = jsonObj.getString("contentTitle");
                String contentText = jsonObj.getString("contentText");

                String ticker = "";
                if (jsonObj.has("ticker")) {
                    ticker = jsonObj.getString("ticker");
                }

                String jumpUrl = null;
                if (jsonObj.has("jumpUrl")) {
                    jumpUrl = jsonObj.getString("jumpUrl");
                }

                JSONObject extraData = null;
                if (jsonObj.has("extraData")) {
                    extraData = jsonObj.getJSONObject("extraData");
                }

                // -1 means the message carries no badge count.
                int badgeNumber = -1;
                if (jsonObj.has("badgeNumber")) {
                    badgeNumber = jsonObj.getInt("badgeNumber");
                }

                FlyNotificationHelper.show(this, channel, msgId, ticker, contentTitle, contentText, jumpUrl, ShowBadge(badgeNumber), extraData);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the count the notification itself should carry, or -1 when a negative count came in
     * or a listed brand's helper has already set the badge. For example, 5 on an unlisted brand
     * returns 5; on a listed brand the helper gets 5 and the result is -1.
     */
    private int ShowBadge(int badgeNumber) {
        if (badgeNumber < 0) {
            return -1;
        }

        if (Build.BRAND.equalsIgnoreCase("Huawei") || Build.BRAND.equalsIgnoreCase("HONOR")) {
            FlyNotificationHelper.setHuaWeiBadgeNumber(this, badgeNumber);
            return -1;
        }
        else if (Build.BRAND.equalsIgnoreCase("sony")) {
            FlyNotificationHelper.setSonyBadgeNumber(this, badgeNumber);
        }
        else if (Build.BRAND.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("LG")) {
            FlyNotificationHelper.setSamsungBadgeNumber(this, badgeNumber);
        }
        else if (Build.BRAND.equalsIgnoreCase("Lenovo")) {
            FlyNotificationHelper.setZukBadgeNumber(this, badgeNumber);
        }
        else {
            return badgeNumber;
        }
        return -1;
    }
}
