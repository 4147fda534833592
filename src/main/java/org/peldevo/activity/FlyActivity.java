/*
 * Base activity that styles the window on creation from resource values: status bar text colour on
 * API 21 and up, a fixed screen orientation and an optional fullscreen flag. setBarFontDark later
 * switches the bar text by posting one of two prebuilt runnables to the handler made in onCreate,
 * so onCreate must run first. The date and time callbacks are empty hooks for subclasses.
 */
package org.peldevo.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.peldevo.lyClient.R;

public class FlyActivity extends Activity {
    /**
     * Made in onCreate on the main thread, so runnables posted to it run on the UI thread; it is
     * null before onCreate.
     */
    Handler handler;

    /**
     * setSystemUiVisibility replaces the whole flag set, so this also drops LAYOUT_STABLE; the
     * light-status-bar flag gives dark bar icons and text.
     */
    Runnable barFontDarkRunDarkYes=new Runnable(){
        @Override
        public void run() {
            Window window= getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    };

    /**
     * Without the light-status-bar flag the bar icons and text go back to light.
     */
    Runnable barFontDarkRunDarkNo=new Runnable(){
        @Override
        public void run() {

            Window window=getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler=new Handler();

        Resources resources=getResources();

        // Translucent status lets the layout draw behind the status bar.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window=getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if(resources.getBoolean(R.bool.app_win_bar_font_dark)){
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }else{
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
            }
        }

        // Any other value leaves the orientation free.
        String val=resources.getString(R.string.app_screenOrientation);
        if("landscape".equals(val)){
            // Requested even when the screen already has it, so that turning the device keeps it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if("portrait".equals(val)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(resources.getBoolean(R.bool.app_fullscreen)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    //设置状态栏字体颜色
    protected void setBarFontDark(boolean dark){
        // The new thread only posts back to the main-thread handler, so the change takes effect
        // later on the UI thread, not before this returns.
        if(dark){
            new Thread(){
                @Override
                public void run() {
                    handler.post(barFontDarkRunDarkYes);
                }
            }.start();
        }else{
            new Thread(){
                @Override
                public void run() {
                    handler.post(barFontDarkRunDarkNo);
                }
            }.start();
        }
    }

    //处理子Activity提供的日期
    public void onFlyDateSelected(String requestCode,String dateValue){
        //在实际的Activity中重写

    }

    /**
     * Empty like onFlyDateSelected; subclasses override it to get the time along with its request
     * code.
     */
    public void onFlyTimeSelected(String requestCode,String timeValue){
        //在实际的Activity中重写

    }
}
