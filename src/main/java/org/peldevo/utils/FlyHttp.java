/*
 * Runs an HTTP GET on a new thread, reads the whole body, and posts one Message to the handler, so
 * the caller gets the result on the handler's own thread. responseCode is the caller's tag and is
 * sent back unchanged; it is not the HTTP status. Success and failure both arrive as text in
 * "result", so only the content shows whether the request worked.
 */
package org.peldevo.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FlyHttp {
    /**
     * 在工作线程中执行GET请求，结果以Message发给handler：
     * data中"responseCode"为传入的responseCode，"result"为返回内容或错误信息
     */
    public static void httpGet(final String url, final Map<String, String> headers, final int timeout,
                               final Handler handler, final int responseCode) {
        new Thread() {
            @Override
            public void run() {
                String result;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // The timeout, in milliseconds, covers connecting and each read.
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // For an HTTP error status this throws, and the result becomes the exception
                    // text rather than the error body.
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    inputStream.close();
                    conn.disconnect();
                    // Decoding only after all bytes are in keeps a multi-byte character from being
                    // split across buffer reads.
                    result = out.toString("UTF-8");
                } catch (Exception e) {
                    result = e.toString();
                }
                // msg.what stays 0, so receivers tell requests apart by the responseCode in the
                // data.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("responseCode", responseCode);
                data.putString("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
