package org.peldevo.lyClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.peldevo.activity.FlyActivity;

public class SystemSetActivity extends FlyActivity {
    SharedPreferences systemConfig;
    EditText etServerAddress;
    EditText etServerIndex;
    EditText etLocalIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set);
        iniView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN ){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run after setContentView, because findViewById looks the fields up in that layout.
     */
    private void iniView() {
        systemConfig = getSharedPreferences("systemConfig", Context.MODE_PRIVATE);
        etServerAddress = findViewById(R.id.etServerAddress);
        etServerAddress.setText(systemConfig.getString("serverAddress","http://127.0.0.1:8888/"));
        etServerIndex = findViewById(R.id.etServerIndex);
        etServerIndex.setText(systemConfig.getString("serverIndex",""));
        etLocalIndex = findViewById(R.id.etLocalIndex);
        etLocalIndex.setText(systemConfig.getString("localIndex",""));
    }
    public void SystemSetActivity_btnSetSave_onClick(View view) {
        String serverAddress = etServerAddress.getText().toString();
        // The lowercase copy is used only for the check; the address is saved as typed.
        String serverAddress_l = serverAddress.toLowerCase();
        String serverIndex = etServerIndex.getText().toString();
        String localIndex = etLocalIndex.getText().toString();
        if ((serverAddress_l.startsWith("http://") || serverAddress_l.startsWith("https://")) && serverAddress_l.endsWith("/")) {
            SharedPreferences.Editor editor = systemConfig.edit();
            editor.putString("serverAddress",serverAddress);
            editor.putString("serverIndex",serverIndex);
            editor.putString("localIndex",localIndex);
            // commit writes synchronously, so the values are stored before finish closes the
            // screen.
            editor.commit();

            Toast.makeText(this,"保存完成！",Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AlertDialog.Builder resultDialog = new AlertDialog.Builder(SystemSetActivity.this);
            resultDialog.setTitle("保存失败");
            resultDialog.setMessage("服务器地址不能为空!\r\n\r\n或者必须以 http://或https:// 开头，以 / 结束！");
            // The button only dismisses the dialog; the typed values stay in the fields for
            // correction.
            resultDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            resultDialog.show();
        }
    }
    /**
     * Start time and tap count of the current title-tap run, used only by
     * SystemSetActivity_title_onClick.
     */
    private long titleClickFirstTime = 0;
    private int titleClickCount = 0;
    public void SystemSetActivity_btnSetClose_onClick(View view) {
        finish();
    }

    public void SystemSetActivity_title_onClick(View view) {
        // A run expires ten seconds after its first tap, and the current tap then starts a new
        // run.
        if (System.currentTimeMillis() - titleClickFirstTime >= 10000) {
            titleClickCount = 0;
        }
        // Trace: tap 1 sets count to 1, taps 2 to 6 raise it to 6, and tap 7 reaches the else
        // branch. Both fields are reset there, so the next tap starts over.
        if (titleClickCount <= 0) {
            titleClickFirstTime = System.currentTimeMillis();
            titleClickCount += 1;
        } else if (titleClickCount <= 5) {
            titleClickCount += 1;
        } else {
            titleClickFirstTime = 0;
            titleClickCount = 0;

            Intent intent = new Intent(this,NewActivity.class);
            intent.putExtra("indexPage","file:///android_asset/demo/demo.html");
            startActivity(intent);
        }
    }
}
