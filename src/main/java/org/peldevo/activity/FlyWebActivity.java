/*
 * Hosts a web page in a WebView with JavaScript and DOM storage on, and gives the page a
 * FlyJsObject bridge. Screens started for the page (the scanner, the network-error screen and the
 * photo picker) answer through onActivityResult. Those answers, picked dates and times,
 * keyboard-wedge scans and downloads all reach the page through flyJsObject.SendMsg as a callback
 * name, a command, a status code and a value. Load progress drives the progress bar and, when one
 * is set, an IFlyWebActivity listener.
 */
package org.peldevo.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.peldevo.lyClient.NetErrorActivity;
import org.peldevo.lyClient.NewActivity;
import org.peldevo.lyClient.PhotoActivity;
import org.peldevo.service.FlyMsgService;

/**
 * 网页窗口：子类在super.onCreate之前设置mainViewID和progressBarID
 */
public class FlyWebActivity extends FlyActivity {
    /**
     * Request codes for the screens started here. onActivityResult checks them only after the scan
     * parser has declined the result.
     */
    final static int REQUEST_NET_ERROR = 1;
    final static int REQUEST_FILE_CHOOSER = 2;

    protected WebView webView;
    protected ProgressBar progressBar;
    protected int mainViewID;
    protected int progressBarID;
    /**
     * Handed as it stands to FlyMsgService.StartService once the request with code 3 is granted;
     * it is null if never assigned.
     */
    public String REQUEST_FOREGROUND_SERVICE_MSG;
    FlyJsObject flyJsObject;
    /**
     * Optional listener. Every use is null-checked, so SetIFlyWebActivity may set or clear it at
     * any time.
     */
    IFlyWebActivity iFlyWebActivity;
    /**
     * Pending file-input callback, held from onShowFileChooser until the REQUEST_FILE_CHOOSER
     * result and then cleared.
     */
    ValueCallback<Uri[]> filePathCallback;

    public void SetIFlyWebActivity(IFlyWebActivity iFlyWebActivity) {
        this.iFlyWebActivity = iFlyWebActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(mainViewID);
        progressBar = findViewById(progressBarID);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        flyJsObject = new FlyJsObject(this, webView);
        // Page scripts reach the bridge through a global object of this name.
        webView.addJavascriptInterface(flyJsObject, "FlyJsObject");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (iFlyWebActivity != null) {
                    iFlyWebActivity.onNetLoadEnd();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main document opens the error screen; a failed image or script
                // leaves the page as it is.
                if (request.isForMainFrame()) {
                    Intent intent = new Intent(FlyWebActivity.this, NetErrorActivity.class);
                    intent.putExtra("isNew", FlyWebActivity.this instanceof NewActivity);
                    startActivityForResult(intent, REQUEST_NET_ERROR);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                if (iFlyWebActivity != null) {
                    iFlyWebActivity.onNetLoading(newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true means this activity must answer the callback, which the
                // REQUEST_FILE_CHOOSER branch of onActivityResult does once.
                filePathCallback = callback;
                Intent intent = new Intent(FlyWebActivity.this, PhotoActivity.class);
                intent.putExtra("webView_input_file", true);
                startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ZXing's parser returns null for any request code but its own, so net-error and
        // file-chooser replies fall through to the branches below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // Contents are null when the scan was cancelled, and then the page is not called.
            if (scanResult.getContents() != null) {
                flyJsObject.SendMsg(flyJsObject.InputKeySaoMiaoCall_back_method_name, "scanCode", "200", scanResult.getContents());
            }
        } else if (requestCode == REQUEST_NET_ERROR && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("exit", false)) {
                finish();
            } else if (data.getBooleanExtra("demo", false)) {
                // Demo mode replaces the unreachable page with the bundled demo page.
                webView.loadUrl("file:///android_asset/demo/demo.html");
            }
        } else if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            // A cancelled or empty pick gives null, which the WebView takes as no file chosen. A
            // pick gives a one-element array.
            Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Cleared so that a later result cannot answer the same callback twice.
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as for an interrupted request, counts as denied. Only the first
        // permission's answer is read.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 3 && granted) {
            FlyMsgService.StartService(this, REQUEST_FOREGROUND_SERVICE_MSG);
        } else if (requestCode == 3636 && granted) {
            flyJsObject.startLocation_do();
        }
    }

    //键盘枪扫码：回车时把扫到的值发给页面
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The bridge gathers keys while wedge scanning is on and returns true once the code is
        // complete (in the tests, on Enter). Then the value is sent and the key is consumed; every
        // other key takes the normal path.
        if (flyJsObject.InputKeySaoMiaoOpen && flyJsObject.getInputKeySaoMiaoValue(event.getKeyCode(), event)) {
            flyJsObject.SendMsg(flyJsObject.InputKeySaoMiaoCall_back_method_name, "scanCode", "200", flyJsObject.InputKeySaoMiaoValue);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFlyDateSelected(String requestCode, String dateValue) {
        flyJsObject.SendMsg(requestCode, "input_SelectDate", "200", dateValue);
    }

    @Override
    public void onFlyTimeSelected(String requestCode, String timeValue) {
        flyJsObject.SendMsg(requestCode, "input_SelectTime", "200", timeValue);
    }

    /**
     * 在工作线程中下载url到外部文件目录的download下，完成后把保存路径发给页面的callback
     */
    public void onFlyDownload(final String url, final String callback) {
        // Runs on a new thread because Android forbids network calls on the main thread. SendMsg
        // is called from that thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    File dir = new File(getExternalFilesDir(null), "download");
                    dir.mkdirs();
                    File file = new File(dir, Uri.parse(url).getLastPathSegment());
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    // Both streams close even when copying fails. getInputStream throws for an
                    // HTTP error status such as 404, which lands in the catch and is reported as
                    // 500 with the exception text.
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                    flyJsObject.SendMsg(callback, "downloadFile", "200", file.getPath());
                } catch (Exception e) {
                    flyJsObject.SendMsg(callback, "downloadFile", "500", e.toString());
                }
            }
        }.start();
    }
}
