/*
 * Error screen that hands a choice back to its caller through setResult. If the intent's isNew
 * extra is set, Back simply closes it. Otherwise Back needs two presses within two seconds and
 * then finishes with an exit extra. In debug builds, a long press on the content view opens a menu
 * offering exit, the system settings screen, or finishing with a demo extra.
 */
package org.peldevo.lyClient;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.peldevo.activity.FlyActivity;
import org.peldevo.utils.FlyVersionUtils;

public class NetErrorActivity extends FlyActivity {
    /**
     * Time of the last Back press that showed the exit toast; starting at 0 makes the first press
     * show it.
     */
    private long exitTime = 0;
    boolean isNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_net_error);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        isNew = intent.getBooleanExtra("isNew", false);
        //检测当前APK是否为Debug版本
        if (FlyVersionUtils.isApkInDebug(this)) {
            registerForContextMenu(findViewById(R.id.content));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()){
                case KeyEvent.ACTION_DOWN:
                    if (isNew) {
                        finish();
                    } else if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        exitSystem();
                    }
                    return true;
                case KeyEvent.ACTION_UP:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("选择操作");
        menu.setHeaderIcon(R.mipmap.ic_launcher);
        // The item IDs Menu.FIRST + 0 to + 2 must match the cases in onContextItemSelected.
        menu.add(1, Menu.FIRST + 0, 1, "退出APP");
        menu.add(1, Menu.FIRST + 1, 1, "设置APP");
        menu.add(1, Menu.FIRST + 2, 1, "打开demo");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case Menu.FIRST + 0:
                exitSystem();
                break;
            case Menu.FIRST + 1:
                startActivity(new Intent(this, SystemSetActivity.class));
                break;
            case Menu.FIRST + 2:
                Intent intent = new Intent(NetErrorActivity.this, MainActivity.class);
                intent.putExtra("demo", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void exitSystem(){
        // The exit extra and RESULT_OK reach the starting activity only if it launched this one
        // for a result.
        Intent intent = new Intent(NetErrorActivity.this, MainActivity.class);
        intent.putExtra("exit", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
