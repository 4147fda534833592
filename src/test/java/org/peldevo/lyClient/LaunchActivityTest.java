package org.peldevo.lyClient;

import static org.junit.Assert.assertEquals;
import static org.peldevo.TestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void startsAndReachesMainActivity() throws Exception {
        StubServer server = server(folder("client/AppVersionInfo.json",
                "{\"UpdateFile\":\"a.apk\",\"UpdateType\":1,\"VersionAbout\":\"\",\"VersionCode\":16,\"VersionName\":\"x\"}"));
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
