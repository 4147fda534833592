/*
 * Lets the user either take a new photo with the camera app or pick an existing image from the
 * gallery, then hands the result back to whoever started this screen. Storage permission is asked
 * for at start so a year-month folder can be made under the app's external files directory. Each
 * button checks its own permissions and either acts at once or asks, and the permission callback
 * resumes the same action. A camera shot goes to a path and Uri chosen before launch, which
 * survive recreation through saved state. The result is returned as a Uri or as a path extra,
 * depending on an intent flag.
 */
package org.peldevo.lyClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.peldevo.activity.FlyActivity;
import org.peldevo.utils.FlyImg;
import org.peldevo.utils.FlyImgUriUtils;

public class PhotoActivity extends FlyActivity {
    /**
     * Permission request codes (0 to 2) and activity request codes (3 and 4) all differ, and
     * onRequestPermissionsResult and onActivityResult each switch on their own group.
     */
    static final int MY_PERMISSIONS_REQUEST_CALL_CAMERA = 0;
    static final int MY_PERMISSIONS_REQUEST_CALL_PHOTO = 1;
    static final int MY_PERMISSIONS_MK_DIR = 2;
    static final int REQUEST_PHOTO = 3;
    static final int REQUEST_PHOTO_SELECT = 4;

    /**
     * Folder for new camera shots, ending in "/" so a file name can be appended directly; null
     * until mkPhotoDir runs.
     */
    private String sdPath;
    /**
     * Absolute path of the current photo: set by callCamera before capture, or by the gallery
     * branch when a path is returned.
     */
    private String picPath;
    /**
     * Uri of the current photo: the camera's output target, or the Uri the gallery returned.
     */
    private Uri picUri;
    /**
     * Chooses the result format: true puts a Uri in the result's data, false puts the path in a
     * "picPath" extra. A caller that leaves out the extra gets false.
     */
    private boolean webView_input_file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        webView_input_file = this.getIntent().getBooleanExtra("webView_input_file",false);
        // A photo being taken when the system recreated this screen keeps its path and Uri.
        if (savedInstanceState != null) {
            picPath = savedInstanceState.getString("picPath");
            picUri = savedInstanceState.getParcelable("picUri");
        }

        // sdPath is assigned only in mkPhotoDir, and callCamera builds picPath from it, so
        // callCamera runs the folder step itself when storage was granted only after the start.
        if (ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            mkPhotoDir();
        } else {
            ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_MK_DIR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate, so a capture result that arrives after the activity
        // was recreated still finds picPath and picUri.
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
        outState.putParcelable("picUri", picUri);
    }

    // 截获按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back closes the screen. Other keys, such as volume, go on to the system.
        if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN ){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Each request code maps to one button. The camera needs both of its permissions; the
            // others read only grantResults[0], the first permission in that button's request array.
            case MY_PERMISSIONS_REQUEST_CALL_CAMERA:
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    callCamera();
                } else {
                    Toast.makeText(PhotoActivity.this,"请求相机/写入文件权限失败！",Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_MK_DIR:
                // Unlike the direct call in onCreate, this path also checks that external storage
                // is mounted before making the folder.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String state = Environment.getExternalStorageState(); //判断SD卡是否存在
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        mkPhotoDir();
                    } else {
                        Toast.makeText(PhotoActivity.this, "未找到存储挂载点！无法创建拍照用目录！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PhotoActivity.this, "请求创建目录权限失败！无法创建拍照用目录！", Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_CALL_PHOTO:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhoto();
                } else {
                    Toast.makeText(PhotoActivity.this,"请求读取文件权限失败！",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PHOTO:
                // A cancelled capture sets no result and leaves the screen open, so the user can
                // try again.
                if (resultCode == RESULT_OK) {
                    //压缩图片
                    yaSuoTuPian(picPath);

                    Intent intent = new Intent();
                    if (webView_input_file) {
                        // picUri is a FileProvider content Uri on Android 7 and later, and a file
                        // Uri below that.
                        intent.setData(picUri);
                    } else {
                        intent.putExtra("picPath", picPath);
                    }
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;
            case REQUEST_PHOTO_SELECT:
                if (resultCode == RESULT_OK) {
                    try {
                        // Unlike the camera branch, the picked Uri is read from the returned
                        // intent.
                        picUri = data.getData();

                        Intent intent = new Intent();
                        if (webView_input_file) {
                            // The gallery's Uri is passed through FlyImgUriUtils.getFileUri
                            // instead of being returned as it is.
                            intent.setData(FlyImgUriUtils.getFileUri(this, picUri));
                        } else {
                            picPath = FlyImgUriUtils.getRealFilePath(this, picUri);
                            intent.putExtra("picPath", picPath);
                        }
                        setResult(RESULT_OK,intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotoActivity.this,e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    public void PhotoActivity_btnClose_onClick(View view) {
        this.finish();
    }

    public void PhotoActivity_btnXuanZe_onClick(View view) {
        // All three permissions must already be granted to open the gallery at once; otherwise all
        // three are requested together under one code.
        int write_permission = ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int mount_permission = ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        int read_permission = ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (write_permission == PackageManager.PERMISSION_GRANTED
            && mount_permission == PackageManager.PERMISSION_GRANTED
            && read_permission == PackageManager.PERMISSION_GRANTED) {
            callPhoto();
        } else {
            ActivityCompat.requestPermissions(PhotoActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, MY_PERMISSIONS_REQUEST_CALL_PHOTO);
        }
    }

    public void PhotoActivity_btnPaiZhao_onClick(View view) {
        // Write access is needed because the camera app saves into this app's folder; it is
        // requested together with the camera permission.
        int write_permission = ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera_permission = ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.CAMERA);
        if (write_permission == PackageManager.PERMISSION_GRANTED
                && camera_permission == PackageManager.PERMISSION_GRANTED) {
            callCamera();
        } else {
            ActivityCompat.requestPermissions(PhotoActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                    }, MY_PERMISSIONS_REQUEST_CALL_CAMERA);
        }
    }

    private void mkPhotoDir() {
        // App-specific external directory; the month folder is created one level below it.
        File pd = getExternalFilesDir(null);
        if (!pd.exists()) {
            pd.mkdir();
        }
        SimpleDateFormat imageNameFormat = new SimpleDateFormat("yyyyMM");
        // The folder name is the current year and month ("yyyyMM"), so shots are grouped by month.
        sdPath = pd.getPath() +"/"+ imageNameFormat.format(new Date())+"/";
        pd = new File(sdPath);
        if (!pd.exists()) {
            pd.mkdir();
        }
    }

    private void callCamera() {
        if (sdPath == null) {
            mkPhotoDir();
        }
        SimpleDateFormat imageNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The file name is the current time down to the second plus ".jpg", so two captures
        // started within the same second get the same path.
        picPath = sdPath+ imageNameFormat.format(new Date())+".jpg";

        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = PhotoActivity.this.getApplicationInfo().packageName + ".fileprovider";
            picUri = FileProvider.getUriForFile(PhotoActivity.this, authority,new File(picPath));
        } else {
            picUri = Uri.fromFile(new File(picPath));
        }

        photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With EXTRA_OUTPUT the camera app writes the full image to picUri, so the REQUEST_PHOTO
        // branch uses the stored picPath rather than the returned intent.
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,picUri);
        startActivityForResult(photoIntent,REQUEST_PHOTO);
    }

    /**
     *  相册
     */
    private void callPhoto() {
        // ACTION_PICK on the external images collection; the chosen item comes back as a content
        // Uri in the result's data.
        Intent photoIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoIntent,REQUEST_PHOTO_SELECT);

    }

    /**
     * 压缩图片的方法
     */
    private void yaSuoTuPian(String picPath) {
        // Loads the image through FlyImg.getimage and writes it back over the same file as JPEG at
        // quality 100. Failures are only printed, and the caller goes on regardless.
        FileOutputStream stream = null;
        try {
            Bitmap bitmap = FlyImg.getimage(picPath);
            stream = new FileOutputStream(new File(picPath));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);// 把数据写入文件
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                //关闭流
                if (stream != null) {
                    stream.flush();
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
