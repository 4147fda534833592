/*
 * Main web screen that builds a start URL, from the saved server address and index or from a
 * jumpUrl extra, and loads it in the inherited webView. It then either hides the bottom navigation
 * or wires its four items to URLs. On a first run it opens ImageSwitcherActivity instead of the
 * launch overlay. ShowLaunch, onNetLoadEnd and the handler share the overlay state: the overlay
 * hides when the web load ends or when a 10-second timer posts message 0, whichever comes first.
 */
package org.peldevo.lyClient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.peldevo.activity.FlyWebActivity;
import org.peldevo.activity.IFlyWebActivity;
import org.peldevo.utils.AndroidBug54971Workaround;

public class MainActivity extends FlyWebActivity implements IFlyWebActivity {

    BottomNavigationView navigation;
    FlyLaunchLayout flyLaunchLayout;
    String serverAddress;
    /**
     * Read from resources in onCreate before IniBottomMenu and ShowImgSW, since both depend on it.
     */
    boolean app_have_bottom_navigation_menu = false;
    /**
     * True only while the overlay from ShowLaunch is up; onNetLoadEnd checks it so it cancels the
     * timer only when ShowLaunch created one.
     */
    boolean showLaunch = false;
    Timer showLaunchTimer;

    //FlyWebActivity的生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //先初始化IFlyWebActivity
        setContentView(R.layout.activity_main);
        // The content view and these IDs are set before super.onCreate so that they are in place
        // when the base onCreate runs.
        mainViewID = R.id.MainView;
        progressBarID = R.id.MainView_progressBar;
        super.onCreate(savedInstanceState);
        super.SetIFlyWebActivity(this);

        AndroidBug54971Workaround.assistActivity(findViewById(R.id.MainContent));

        //开始访问页面
        SharedPreferences sharedPreferences = getSharedPreferences("systemConfig", MODE_PRIVATE);
        serverAddress = sharedPreferences.getString("serverAddress", "");
        String entryURL = serverAddress + sharedPreferences.getString("serverIndex", "");
        Intent intent = getIntent();
        String homeActivityIndexPage = intent.getStringExtra("jumpUrl");
        // With target _blank, this screen still loads the saved index page and NewActivity opens
        // jumpUrl. Otherwise jumpUrl is loaded here, prefixed with serverAddress unless it is an
        // asset file URL; for example, serverAddress "A" and jumpUrl "/p" give "A/p".
        if (homeActivityIndexPage != null && homeActivityIndexPage.length() > 0) {
            String targer = intent.getStringExtra("target");
            //如果jumpUrl不为空，且设定了target为_blank，则打开一个新的窗口，否则在当前窗口打开
            if (!"_blank".equals(targer)) {
                //如果是外跳的url则使用外地址，否则使用本地址
                if (homeActivityIndexPage.startsWith("file:///android_asset/")) {
                    entryURL = homeActivityIndexPage;
                } else {
                    entryURL = serverAddress + homeActivityIndexPage;
                }
                // Clearing it means no NewActivity is started below.
                homeActivityIndexPage = null;
            }
        } else {
            homeActivityIndexPage = null;
        }
        webView.loadUrl(entryURL);
        if (homeActivityIndexPage != null) {
            Intent newIntent = new Intent(MainActivity.this, org.peldevo.lyClient.NewActivity.class);
            newIntent.putExtra("indexPage", homeActivityIndexPage);
            startActivity(newIntent);
        }

        navigation = findViewById(R.id.navigation);
        flyLaunchLayout = findViewById(R.id.flyLaunchLayout);

        //初始化底部2级菜单以及首次启动的逻辑
        app_have_bottom_navigation_menu = getResources().getBoolean(R.bool.app_have_bottom_navigation_menu);
        IniBottomMenu();
        ShowImgSW(sharedPreferences);

    }

    //初始化底部2级菜单
    private void IniBottomMenu() {
        //初始化菜单
        if (app_have_bottom_navigation_menu) {
            final String[] urls = getResources().getStringArray(R.array.bottom_navigation_menu_url);
            BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
                    = new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Items navigation0 to navigation3 map in order to entries 0 to 3 of
                    // bottom_navigation_menu_url, each prefixed with serverAddress.
                    switch (item.getItemId()) {
                        case R.id.navigation0:
                            webView.loadUrl(serverAddress + urls[0]);
                            return true;
                        case R.id.navigation1:
                            webView.loadUrl(serverAddress + urls[1]);
                            return true;
                        case R.id.navigation2:
                            webView.loadUrl(serverAddress + urls[2]);
                            return true;
                        case R.id.navigation3:
                            webView.loadUrl(serverAddress + urls[3]);
                            return true;
                    }
                    return false;
                }
            };

            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            // A null tint list leaves the menu icons in their own colors.
            navigation.setItemIconTintList(null);
        } else {
            navigation.setVisibility(View.GONE);
        }
    }

    private void ShowImgSW(SharedPreferences sharedPreferences) {
        //首次启动的逻辑
        boolean app_have_firstImgSW = this.getResources().getBoolean(R.bool.app_have_firstImgSW);
        if (app_have_firstImgSW) {
            boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
            // The flag defaults to true, so it is false only after this branch has written it
            // once.
            if (isFirstRun) {
                //第一次运行
                this.HideLaunch();
                //将登录标志位设置为false，下次登录时不在显示首次登录界面
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isFirstRun", false);
                editor.apply();
                Intent intent = new Intent(MainActivity.this, org.peldevo.lyClient.ImageSwitcherActivity.class);
                startActivity(intent);
            } else {
                this.ShowLaunch();
            }
        } else {
            this.ShowLaunch();
        }
    }


    private void ShowLaunch() {
        //显示本地页面
        showLaunch = true;
        flyLaunchLayout.setVisibility(View.VISIBLE);
        navigation.setVisibility(View.GONE);
        showLaunchTimer = new Timer();
        showLaunchTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                // run executes on the Timer's own thread, so it only posts a message and leaves
                // the view changes to the handler.
                handler.sendEmptyMessage(0);
            }
        }, 10000);
    }

    private void HideLaunch() {
        //隐藏本地页面
        flyLaunchLayout.setVisibility(View.GONE);
        navigation.setVisibility((app_have_bottom_navigation_menu) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onNetLoading(int mProgress) {

    }

    @Override
    public void onNetLoadEnd() {
        if (showLaunch) {
            showLaunch = false;
            showLaunchTimer.cancel();
            this.HideLaunch();
        }
    }

    /**
     * Built without a Looper argument, it delivers messages on the thread that constructs the
     * activity, the main thread. Message 0 is the 10-second launch timeout from ShowLaunch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 0:
                    //启动页显示超时，隐藏本地页面
                    showLaunchTimer.cancel();
                    HideLaunch();
                    break;
            }
        }
    };

}
