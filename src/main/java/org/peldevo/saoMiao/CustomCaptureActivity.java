package org.peldevo.saoMiao;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 竖屏扫码窗口（方向在AndroidManifest.xml中设定）
 */
public class CustomCaptureActivity extends CaptureActivity {
}
