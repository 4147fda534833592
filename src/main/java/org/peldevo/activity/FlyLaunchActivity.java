/*
 * Launch screen that checks a server-hosted JSON version file and either offers an APK update or
 * opens firstActivity. onCreate seeds the "systemConfig" preferences with defaults, skips the
 * check in debug builds, and otherwise issues an HTTP GET whose reply is routed to the shared
 * handler. The handler parses the JSON, compares VersionCode with the installed version and shows
 * the update dialog. Confirming the dialog checks storage permissions, then a worker thread
 * downloads the file into the app's external "update" folder, posting progress to the same handler
 * before starting the installer. Most failures end in LoginMain, which needs firstActivity set
 * beforehand.
 */
package org.peldevo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.peldevo.update.ServerAPK_VersionInfo;
import org.peldevo.utils.FlyHttp;
import org.peldevo.utils.FlyVersionUtils;
import org.json.JSONObject;

/**
 * Implements the permission callback so the storage request made with code UPDATE_RESULT returns
 * to onRequestPermissionsResult.
 */
public class FlyLaunchActivity extends FlyActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /*启动画面
    * 启动程序时，跳转到FlyLaunchActivity，检测版本更新
    * 可以重写FlyLaunchActivity改变检测更新的行为
    * */

    protected Class<?> firstActivity;

    /**
     * These widgets are not assigned here and may stay null, so every use of them is null-checked.
     */
    protected ProgressBar update_progressBar;
    protected TextView update_msg;
    protected ProgressBar download_progressBar;

    /**
     * 用于标记更新结果代码
     */
    final static int UPDATE_RESULT = 0;

    /**
     * 用于标记下载结果代码
     */
    final static int DOWNLOAD_RESULT = 1;
    /**
     * 用于标记下载开始时的显示信息
     */
    final static int DOWNLOAD_SHOW_INFO_FIRST = 2;
    /**
     * Per-chunk progress code; all four codes travel in the Bundle key "responseCode", not in
     * Message.what.
     */
    final static int DOWNLOAD_SHOW_INFO = 3;

    /**
     * Set when the user confirms the dialog and read by the download thread, which joins them into
     * the download URL.
     */
    private String updateUrl = "";
    private String updateFile = "";


    SharedPreferences systemConfig;


    protected String defServerAddress = "http://127.0.0.1:8888/";
    protected String defServerIndex = "";
    protected String defLocalIndex = "";
    protected String defServerUpdateFile = "demo/AppVersionInfo.json";
    /**
     * Must equal the authority of a FileProvider declared for the app, or getUriForFile fails on
     * Android 7.0+.
     */
    protected String fileproviderName = "org.peldevo.lyClient.fileprovider";





    /**
     * Description: 创建Fly启动页
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 读取SharedPreferences
        systemConfig = getSharedPreferences("systemConfig", Context.MODE_PRIVATE);
        String serverAddress = systemConfig.getString("serverAddress", "");
        // Only an empty serverAddress triggers seeding, so a stored address keeps whatever
        // serverIndex and localIndex are already saved.
        if (serverAddress.isEmpty())
        {
            SharedPreferences.Editor editor = systemConfig.edit();
            editor.putString("serverAddress", defServerAddress);
            editor.putString("serverIndex", defServerIndex);
            editor.putString("localIndex", defLocalIndex);
            editor.commit();
        }

        // Debug builds skip the version check and open the main screen directly.
        if (FlyVersionUtils.isApkInDebug(this))
        {
            LoginMain();
            return;
        }

        String url = systemConfig.getString("serverAddress", "") + "client/" + defServerUpdateFile;
        // The reply is handled in the handler's UPDATE_RESULT branch.
        FlyHttp.httpGet(url, null,5000, handler, UPDATE_RESULT);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case UPDATE_RESULT:{
                // Only the first result, WRITE_EXTERNAL_STORAGE, decides whether the download
                // starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downLoadApk_do();
                } else {
                    Toast.makeText(this, "请求存储失败，无法更新！", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }



    /**
     * Description: 显示更新对话框
     */
    private void showUpdataDialog(ServerAPK_VersionInfo serverAPK_versionInfo)
    {
        if (update_progressBar != null)
        {
            update_progressBar.setVisibility(View.GONE);
        }
        if (update_msg != null)
        {
            update_msg.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no back-button dismissal, the user must pick one of the two buttons.
        builder.setCancelable(false);//设置进度不能返回
        builder.setTitle("版本升级" + serverAPK_versionInfo.getVersionName());
        builder.setMessage(serverAPK_versionInfo.getVersionAbout());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The package URL is serverAddress + "client/" + UpdateFile from the JSON.
                updateUrl = systemConfig.getString("serverAddress", "") + "client/";
                updateFile = serverAPK_versionInfo.getUpdateFile();
                downLoadApk();
                //在真正关闭对话框之前改变mShowing为true
                try {
                    // Any reflection failure is only printed.
                    Field field = dialogInterface.getClass().getSuperclass().getDeclaredField(
                            "mShowing" );
                    field.setAccessible( true );
                    //   将mShowing变量设为true，使对话框不被关闭
                    field.set( dialogInterface, true );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // UpdateType 1 lets the user skip the update and continue; any other value
                // finishes the activity and ends the process.
                if (serverAPK_versionInfo.getUpdateType() == 1)
                {
                    LoginMain();
                    return;
                }
                finish();
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Description: 启动开始下载
     */
    private void downLoadApk()
    {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionStatus2 = ContextCompat.checkSelfPermission(this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        // Both permissions must be granted to download now; otherwise both are requested, and a
        // grant resumes in onRequestPermissionsResult.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED &&
                permissionStatus2 == PackageManager.PERMISSION_GRANTED) {
            downLoadApk_do();
        } else {
            String[] permission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
            ActivityCompat.requestPermissions(this, permission, UPDATE_RESULT);
        }
    }

    private void downLoadApk_do()
    {
        if (update_msg != null)
        {
            update_msg.setVisibility(View.VISIBLE);
            update_msg.setText("开始下载更新...");
        }
        if (download_progressBar != null)
        {
            download_progressBar.setVisibility(View.VISIBLE);
        }
        // The network and file I/O run off the main thread, and all UI changes go through handler
        // messages.
        new Thread(){

            @Override
            public void run() {
                String errorInfo = "";
                try {
                    //从服务器中下载APK
                    File file = getFileFromServer(updateUrl, updateFile);
                    sleep(3000);
                    // On success errorInfo stays empty, so the DOWNLOAD_RESULT message below makes
                    // the handler do nothing.
                    installApk(file);
                    finish();
                } catch (Exception e) {
                    errorInfo = e.getMessage();
                }
                // The result message is sent on both success and failure.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("responseCode", DOWNLOAD_RESULT);
                data.putString("result", errorInfo);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }.start();
    }



    //安装apk
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本是否在7.0以上
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致，参数3  共享的文件
            //生成和配置文件格式一样的 provider路径
            uri = FileProvider.getUriForFile(this,fileproviderName, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            uri = Uri.fromFile(file);
        }
        // The APK MIME type makes the view intent open the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        startActivity(intent);
    }




    /** 转入APP主界面
     */
    private void LoginMain()
    {
        Intent intent = new Intent(FlyLaunchActivity.this, firstActivity);
        startActivity(intent);
        // Finishing removes the launch screen from the back stack.
        finish();
    }

    /** 和当前APP版本比较
     */
    private boolean checkUpdate(ServerAPK_VersionInfo serverVersion)
    {
        Object[] versionInfo = FlyVersionUtils.getAppVersion(this);
        // Any result other than a two-element array means no update is offered.
        if (versionInfo == null || versionInfo.length != 2)
        {
            return false;
        }
        // Element 0 must be a boxed Long for this cast; for example, installed 5 against server 6
        // gives true, while equal codes give false.
        return ((long)versionInfo[0] < serverVersion.getVersionCode());
    }

    private File getFileFromServer(String path, String fileName) throws Exception{
        URL url = new URL(path + fileName);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        // HttpURLConnection returns -1 when the length is unknown, which then shows as "0/-1" and
        // a max of -1.
        int max = conn.getContentLength();
        Message msg = new Message();
        Bundle dataStart = new Bundle();
        // The Bundle is attached before it is filled; this works because the Message holds the
        // same Bundle object.
        msg.setData(dataStart);
        dataStart.putInt("responseCode", DOWNLOAD_SHOW_INFO_FIRST);
        dataStart.putInt("max", max);
        dataStart.putString("msg", "正在下载更新包：" + "0/" + max);
        handler.sendMessage(msg);
        InputStream inputStream = conn.getInputStream();

        File fileRoot = getExternalFilesDir(null);
        if (!fileRoot.exists()) {
            fileRoot.mkdir();
        }
        String strDir = fileRoot.getPath() + "/update";
        File dir = new File(strDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(strDir, fileName);
        // Rejects a server-supplied name that resolves outside the update folder, such as
        // "../x.apk", before anything is written.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            inputStream.close();
            throw new Exception("无效的更新文件名：" + fileName);
        }
        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        // Reads 1024-byte chunks and posts one progress message per chunk, with total as the
        // cumulative byte count.
        byte[] buffer = new byte[1024];
        int len ;
        int total=0;
        while((len =bis.read(buffer))!=-1){
            fos.write(buffer, 0, len);
            total+= len;

            msg = new Message();
            Bundle data = new Bundle();
            msg.setData(data);
            data.putInt("responseCode", DOWNLOAD_SHOW_INFO);
            data.putInt("total", total);
            data.putString("msg", "正在下载更新包：" + total + "/" + max);
            handler.sendMessage(msg);
        }
        fos.close();
        bis.close();
        inputStream.close();
        return file;
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there. A
     * message without "responseCode" reads as 0 and is treated as UPDATE_RESULT.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int code = data.getInt("responseCode");
            switch(code)
            {
                case UPDATE_RESULT:{
                    //下载成功后处理
                    String result = data.getString("result").trim().replaceAll("\uFEFF","");
                    if (result.isEmpty()){
                        Toast.makeText(FlyLaunchActivity.this, "服务器返回更新信息为空！", Toast.LENGTH_LONG).show();
                        //进入主页面
                        LoginMain();
                    } else{
                        //输出信息
                        try {
                            // A body that is not an object, such as an error page, becomes the
                            // exception message shown in the toast.
                            if (!result.startsWith("{") || !result.endsWith("}")){
                                throw new Exception(result);
                            }
                            JSONObject object = new JSONObject(result);
                            ServerAPK_VersionInfo serverAPK_versionInfo = new ServerAPK_VersionInfo();
                            // All five keys are required; a missing key makes JSONObject throw,
                            // which leads to the toast and then the main screen.
                            serverAPK_versionInfo.setUpdateFile(object.getString("UpdateFile"));
                            serverAPK_versionInfo.setUpdateType(object.getInt("UpdateType"));
                            serverAPK_versionInfo.setVersionAbout(object.getString("VersionAbout"));
                            serverAPK_versionInfo.setVersionCode(object.getInt("VersionCode"));
                            serverAPK_versionInfo.setVersionName(object.getString("VersionName"));

                            if (checkUpdate(serverAPK_versionInfo)){ //发现有更新，执行更新操作
                                //显示升级对话框
                                showUpdataDialog(serverAPK_versionInfo);
                            }else{ //未发现更新，直接进入主页面
                                //进入主页面
                                LoginMain();
                            }
                        }
                        catch (Exception ex) {
                            Toast.makeText(FlyLaunchActivity.this, "获取更新信息错误：" + ex.getMessage(), Toast.LENGTH_LONG).show();
                            Toast.makeText(FlyLaunchActivity.this, "服务器返回信息为：" + result, Toast.LENGTH_LONG).show();

                            //进入主页面
                            LoginMain();
                        }
                    }
                    break;
                }
                case DOWNLOAD_RESULT:{
                    //下载结果
                    String result = data.getString("result").trim().replaceAll("\uFEFF","");
                    // An empty result means the installer was already started, so nothing more is
                    // done.
                    if (!result.isEmpty()){
                        //输出信息
                        Toast.makeText(FlyLaunchActivity.this, "下载更新错误：" + result, Toast.LENGTH_LONG).show();

                        //进入主页面
                        LoginMain();
                    }
                    break;
                }
                case DOWNLOAD_SHOW_INFO_FIRST:{
                    if (download_progressBar != null)
                    {
                        // Sets the maximum from the content length so later setProgress totals
                        // fill the bar.
                        download_progressBar.setMax(data.getInt("max"));
                    }
                    if (update_msg != null)
                    {
                        update_msg.setText(data.getString("msg"));
                    }
                    break;
                }
                case DOWNLOAD_SHOW_INFO:{
                    if (download_progressBar != null)
                    {
                        // Progress is the cumulative byte count sent by getFileFromServer.
                        download_progressBar.setProgress(data.getInt("total"));
                    }
                    if (update_msg != null)
                    {
                        update_msg.setText(data.getString("msg"));
                    }
                    break;
                }
            }
        }
    };
}
