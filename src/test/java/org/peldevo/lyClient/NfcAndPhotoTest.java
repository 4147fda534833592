/*
 * Robolectric tests drive NFCActivity and PhotoActivity through permission answers, shadowed NFC
 * hardware states, simulated tag intents and simulated camera and gallery results. They then check
 * the toasts, the started intents and the result intents the activities set. Permissions granted
 * through grant stay in force for the rest of a test, so each test grants only what its later
 * steps need. Photo tests that check the capture folder call forgetFileProviderFolders before
 * building the activity.
 */
package org.peldevo.lyClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.peldevo.TestSupport.forgetFileProviderFolders;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcAndPhotoTest {
    /**
     * Grants on the shadowed application, so permission checks made by any activity built
     * afterwards in the same test see them as granted.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Both the hardware flag and the NFC system feature are set so that getDefaultAdapter yields
     * an adapter rather than null.
     */
    private static NfcAdapter nfcAdapter() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nfcAsksForItsPermissionAndNeedsAnAdapterThatIsOn() {
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        assertEquals(Manifest.permission.NFC, shadowOf(nfc).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed straight into the callback with request code 0, without going through
        // a real permission dialog.
        nfc.onRequestPermissionsResult(0, new String[]{Manifest.permission.NFC}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请求NFC失败！", ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.NFC);
        // The hardware flag is static shadow state; nfcAdapter() below sets it back to true before
        // the enabled-state check.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(NFCActivity.class).setup();
        assertEquals("当前设备不支持nfc功能！", ShadowToast.getTextOfLatestToast());

        // An adapter that exists but is switched off must send the user to the system NFC settings
        // screen.
        shadowOf(nfcAdapter()).setEnabled(false);
        nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(nfc).getNextStartedActivity().getAction());
    }

    @Test
    public void nfcShowsATagsIdInDecimal() {
        grant(Manifest.permission.NFC);
        shadowOf(nfcAdapter()).setEnabled(true);
        ActivityController<NFCActivity> controller = Robolectric.buildActivity(NFCActivity.class).setup();
        // The ID bytes are read with the first byte least significant: 0x0A * 256 + 0x0B = 2560 +
        // 11 = 2571.
        Tag tag = Tag.createMockTag(new byte[]{0x0B, 0x0A}, new int[0], new Bundle[0], 0);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("2571", ((TextView) controller.get().findViewById(R.id.nfc_text)).getText().toString());
        assertEquals("2571", ShadowToast.getTextOfLatestToast());
        // With 0x80 as the top byte and 1 as the bottom byte, the value is 2^63 + 1 =
        // 9223372036854775809. This is above Long.MAX_VALUE, so the ID must be shown as an
        // unsigned number.
        tag = Tag.createMockTag(new byte[]{1, 0, 0, 0, 0, 0, 0, (byte) 0x80}, new int[0], new Bundle[0], 0);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("9223372036854775809", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoIsTakenIntoTheMonthlyFolderShrunkAndReturned() throws Exception {
        forgetFileProviderFolders();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putExtra("webView_input_file", true)).setup();
        PhotoActivity photo = controller.get();
        // The folder name is the four-digit year followed by the two-digit month of the current
        // date.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // Storage is already granted, so the folder must exist right after setup.
        assertTrue(new File(photo.getExternalFilesDir(null), month).isDirectory());
        photo.PhotoActivity_btnPaiZhao_onClick(null);
        photo.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请求相机/写入文件权限失败！", ShadowToast.getTextOfLatestToast());
        // Drains any queued started activity, so the later null check sees only what the mixed
        // answer causes.
        shadowOf(photo).getNextStartedActivity();
        // One denied permission among several is enough to keep the camera from starting.
        photo.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(photo).getNextStartedActivity());

        grant(Manifest.permission.CAMERA);
        photo.PhotoActivity_btnPaiZhao_onClick(null);
        Intent camera = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.peldevo.lyClient.fileprovider", output.getAuthority());
        // Removes the "/files/" prefix of the provider Uri path to reach the same file under the
        // external files folder.
        File file = new File(photo.getExternalFilesDir(null), output.getPath().substring("/files/".length()));
        assertEquals(month, file.getParentFile().getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Stands in for the camera app by writing a 4000 x 2000 JPEG to the requested output
            // file.
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result arrives at a recreated instance, so the activity must keep the output Uri
        // across recreation.
        photo = controller.recreate().get();
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output, shadowOf(photo).getResultIntent().getData());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // 4000 / 1000 gives a reduction by a factor of 4 in width before the file is returned.
        assertEquals(1000, bounds.outWidth);
    }

    @Test
    public void photoFolderIsMadeWhenStorageIsGrantedOnlyLater() {
        forgetFileProviderFolders();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // Request code 2 is the folder-creation request, which has its own failure message.
        photo.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请求创建目录权限失败！无法创建拍照用目录！", ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The folder must be created on this later attempt, since the camera intent is still
        // started.
        photo.PhotoActivity_btnPaiZhao_onClick(null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photo).getNextStartedActivity().getAction());
    }

    @Test
    public void pickedImageIsReturnedAsPathOrFileUri() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        photo.PhotoActivity_btnXuanZe_onClick(null);
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Without the webView_input_file flag, a file Uri comes back as a plain filesystem path in
        // the picPath extra.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        assertEquals("/sdcard/DCIM/a.jpg", shadowOf(photo).getResultIntent().getStringExtra("picPath"));

        photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("webView_input_file", true)).setup().get();
        photo.PhotoActivity_btnXuanZe_onClick(null);
        Uri content = Uri.parse("content://media/external/images/media/1");
        // With the flag set, the picked content Uri is returned unchanged as the result data.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(content, shadowOf(photo).getResultIntent().getData());
        // The back key must finish the activity.
        photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(photo.isFinishing());
    }
}
