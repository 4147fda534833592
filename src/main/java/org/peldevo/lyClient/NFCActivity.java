/*
 * Reads the ID of an NFC tag held to the device and shows it as a decimal number. onStart checks
 * the NFC permission and asks for it with request code 0 if it is missing. OpenNFC then builds a
 * PendingIntent that points back at this same activity. onResume and onPause turn foreground
 * dispatch on and off with that PendingIntent, so a tag found while this screen is in front
 * arrives in onNewIntent, which converts and shows its ID.
 */
package org.peldevo.lyClient;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;

import org.peldevo.utils.ByteArrayToHexHepler;

public class NFCActivity extends Activity {
    NfcAdapter nfcAdapter;
    PendingIntent mPendingIntent;
    TextView nfc_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nfc);
        super.onCreate(savedInstanceState);
        nfc_text = findViewById(R.id.nfc_text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.NFC},0);
        }else {
            // onStart runs before onResume, so when the permission is already held the
            // PendingIntent exists by the time onResume enables dispatch.
            OpenNFC();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // The supported technologies are only printed to standard output; the display uses just
        // the ID.
        String[] techList = tag.getTechList();

        System.out.println("标签支持的tachnology类型：");
        for (String tech : techList) {
            System.out.println(tech);
        }
        String hex = ByteArrayToHexHepler.ByteArrayToHexString(tag.getId());
        // The hex ID goes through flipHexStr, then is read as an unsigned base 16 number and shown
        // in decimal, e.g. "0A0B" gives 2571.
        String uid = ByteArrayToHexHepler.flipHexStr(hex);
        uid = new BigInteger(uid, 16).toString();
        nfc_text.setText(uid);
        Toast.makeText(this,uid, Toast.LENGTH_LONG).show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes on key down. Other keys, such as volume, go on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()){
                case KeyEvent.ACTION_DOWN:
                    finish();
                    break;
                case KeyEvent.ACTION_UP:
                    break;
            }
            // Both the down and the up event of Back are consumed, so the system never handles
            // Back itself.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one used in onStart; any other code goes to the superclass.
        if (requestCode==0){
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                OpenNFC();
            }else {
                Toast.makeText(this,"请求NFC失败！",Toast.LENGTH_SHORT).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both stay null until OpenNFC succeeds, for example on a device without NFC or with NFC
        // turned off.
        if (nfcAdapter != null && mPendingIntent != null) {
            /**
             * 启用前台调度系统
             * 参数1：Context
             * 参数2：PendingIntent
             * 参数3：IntentFilter[]
             * 参数3：String[][] techLists
             */
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    private void OpenNFC(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "当前设备不支持nfc功能！", Toast.LENGTH_SHORT).show();
        } else {
            if (nfcAdapter.isEnabled()) {
                Intent intent = new Intent(this, getClass());
                // SINGLE_TOP keeps the running instance, so a tag reaches it through onNewIntent
                // instead of starting a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            } else {
                // No PendingIntent is made here, so foreground dispatch stays off until OpenNFC
                // runs again with NFC enabled.
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        }
    }
}
