package org.peldevo.saoMiao;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 横屏扫码窗口（方向在AndroidManifest.xml中设定）
 */
public class CustomCaptureHActivity extends CaptureActivity {
}
