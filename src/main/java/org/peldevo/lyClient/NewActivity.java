/*
 * Secondary web screen that loads the indexPage extra, prefixed with the saved serverAddress
 * unless the page is a bundled asset file URL; for example, serverAddress "A" and indexPage "/p"
 * give "A/p". Before that, any extraData extra is saved to the systemConfig preferences under
 * newActivityExtraData.
 */
package org.peldevo.lyClient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.net.URLDecoder;

import org.peldevo.activity.FlyWebActivity;
import org.peldevo.utils.AndroidBug54971Workaround;

public class NewActivity extends FlyWebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new);
        // The content view and these IDs are set before super.onCreate so they are in place when
        // the base onCreate runs.
        mainViewID = R.id.NewActivity_MainView;
        progressBarID = R.id.NewActivity_MainView_progressBar;
        super.onCreate(savedInstanceState);
        AndroidBug54971Workaround.assistActivity(findViewById(R.id.NewActivity_MainContent));
        Intent intent = getIntent();
        String entryURL = intent.getStringExtra("indexPage");
        String extraData = intent.getStringExtra("extraData");
        // Any non-null extraData, even an empty string, is saved. commit writes it synchronously,
        // before the page starts loading.
        if (extraData != null && extraData.length() >= 0) {
            SharedPreferences newActivityExtraData = getSharedPreferences("systemConfig", MODE_PRIVATE);
            SharedPreferences.Editor editor = newActivityExtraData.edit();
            editor.putString("newActivityExtraData", extraData);
            editor.commit();
        }
        //本地index.html
        if (!entryURL.startsWith("file:///android_asset/")) {
            //开始访问页面
            SharedPreferences sharedPreferences = getSharedPreferences("systemConfig", MODE_PRIVATE);
            String serverAddress = sharedPreferences.getString("serverAddress", "");
            entryURL = serverAddress + entryURL;
        }
        webView.loadUrl(entryURL);
    }

    /**
     * Sets a key=val cookie whose domain is the host of the decoded URL. It returns without change
     * if any argument is empty, and decoding failures are only printed.
     */
    private void putSession(String domainURL, String key, String val){
    	if(TextUtils.isEmpty(domainURL) || TextUtils.isEmpty(key) || TextUtils.isEmpty(val)){
    		return;
    	}
        try {
        	String url = URLDecoder.decode(domainURL, "utf-8");
        	//注意这个host是你需要访问的地址的host部分
 			String Host = Uri.parse(url).getHost();
 			String newValue = key + "=" + val + ";domain=" + Host;        	
        	//注意google原生的api中，这个url写的是你需要访问的网页的url,不是cookie的url，这里是值得注意的
			CookieManager.getInstance().setCookie(domainURL, newValue);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
