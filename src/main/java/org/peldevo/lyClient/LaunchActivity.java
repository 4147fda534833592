/*
 * Launch screen that fills the base launch activity's fields before it starts: server strings from
 * resources, a fixed update file name, a file provider name built from the package, MainActivity
 * as the first screen, and the progress views of activity_launch.
 */
package org.peldevo.lyClient;

import android.content.res.Resources;
import android.os.Bundle;

import org.peldevo.activity.FlyLaunchActivity;

public class LaunchActivity extends FlyLaunchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Resources res = getResources();
        defServerAddress = res.getString(R.string.defServerAddress);
        defServerIndex = res.getString(R.string.defServerIndex);
        defLocalIndex = res.getString(R.string.defLocalIndex);
        defServerUpdateFile =  "AppVersionInfo.json";
        fileproviderName = this.getApplication().getPackageName() + ".fileprovider";
        firstActivity = MainActivity.class;
        setContentView(R.layout.activity_launch);
        update_progressBar = findViewById(R.id.update_progressBar);
        update_msg = findViewById(R.id.update_msg);
        download_progressBar = findViewById(R.id.download_progressBar);
        // Called last, so every field and view above is set before the base onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
