/*
 * Bridges a WebView page to native Android features. The page calls the JavaScript-exposed
 * executeCommand, onMsg, startLocation and stopLocation methods, and doSomeThing routes each
 * command string to an action: opening activities, preferences, SQLite statements, code scanning
 * or location. A result either comes back as the return string when no callback name is given, or
 * is pushed into the page by SendMsg as a call of the named function with (command, status,
 * message), where status is "200" or "500". Key-press scanning keeps its state in fields that
 * scanCode_method resets and getInputKeySaoMiaoValue fills from key events handed in by the
 * caller.
 */
package org.peldevo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.integration.android.IntentIntegrator;

import org.peldevo.lyClient.NFCActivity;
import org.peldevo.lyClient.NewActivity;
import org.peldevo.lyClient.SystemSetActivity;
import org.peldevo.saoMiao.CustomCaptureActivity;
import org.peldevo.saoMiao.CustomCaptureHActivity;
import org.peldevo.service.FlyMsgService;
import org.peldevo.utils.FlyDatabaseHelper;
import org.peldevo.utils.FlyDateTime;
import org.peldevo.utils.FlyLocationTools;
import org.peldevo.utils.FlyVersionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one FlyWebActivity and its WebView; the constructor opens the database
 * handles that the db commands use for as long as the instance lives.
 */
public class FlyJsObject {


    //region 变量定义
    public boolean InputKeySaoMiaoOpen = false;
    /**
     * Characters collected from a keyboard-style scanner; the first key after a reset or a
     * completing Enter replaces this value instead of extending it.
     */
    public String InputKeySaoMiaoValue = "";
    /**
     * Callback name from the latest scanCode command, stored whichever scan mode was chosen.
     */
    public  String InputKeySaoMiaoCall_back_method_name="";
    /**
     * When true, the next mapped key starts a new value, so a finished scan is overwritten rather
     * than appended to.
     */
    private  boolean InputKeySaoMiaoIsFirst = true;
    /**
     * Set by a Shift key so that only the next character is upper-case or shifted.
     */
    private boolean InputKeySaoMiaoMCaps =false;
    //高德地图定位相关
    public AMapLocationClient mLocationClient = null;
    /**
     * Created on first use by startLocation_do and then reused; stopLocation clears the client but
     * leaves this listener and the option below in place.
     */
    public AMapLocationListener mLocationListener = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Set by startLocation before any permission request, so it already holds a value when
     * startLocation_do applies it.
     */
    AMapLocationClientOption.AMapLocationPurpose locationPurpose;   //定位场景
    SharedPreferences systemConfig;
    WebView webView;
    FlyWebActivity context;
    /**
     * Asset path used by the "local" command; it is read once in the constructor, so a preference
     * change only affects instances created afterwards.
     */
    String localIndex;
    //endregion

    //region 构造函数
    public FlyJsObject(FlyWebActivity context, WebView app_webview) {
        //构造函数
        systemConfig = context.getSharedPreferences("systemConfig", Context.MODE_PRIVATE);
        this.context = context;
        webView = app_webview;

        // Falls back to app/index.html under the assets folder when the preference was never
        // stored.
        localIndex = systemConfig.getString("localIndex","app/index.html");

        // Opens the "LyClient" database at schema version 1; the read and write handles both come
        // from this helper and are kept for the object's lifetime.
        FlyDatabaseHelper helper = new FlyDatabaseHelper(context, "LyClient",
                null, 1);
        read_db=helper.getReadableDatabase();
        write_db=helper.getWritableDatabase();

    }
    //endregion

    //region 两个版本兼容的接口方法
    @JavascriptInterface
    public String executeCommand(String command) {
        // Synchronous form: with no callback name, the command's result string, if any, goes
        // straight back to the page's JavaScript as the return value.
        return doSomeThing(command,"",null);
    }
    @JavascriptInterface
    public String executeCommand(String command, String return_mode) {
        return doSomeThing(command,return_mode,null);
    }
    /**
     * The result is discarded here, so commands that produce data only reach the page through the
     * callback.
     */
    @JavascriptInterface
    public void executeCommand(String command, String return_mode, String call_back_method) {
        doSomeThing(command,return_mode, call_back_method);
    }
    @JavascriptInterface
    public void onMsg(String command) {
        // Defaults the callback to the page function recvdMsg, so results are always pushed into
        // the page rather than returned.
        onMsg(command,"","recvdMsg");
    }
    @JavascriptInterface
    public void onMsg(String command, String return_mode) {
        onMsg(command,return_mode,"recvdMsg");
    }

    @JavascriptInterface
    public void onMsg(String command, String return_mode, String call_back_method) {
        doSomeThing(command,return_mode, call_back_method);
    }

    //endregion

    //region 核心接口和负责人接口
    SQLiteDatabase read_db;
    /**
     * Handles for the database opened in the constructor; dbGetData and dbCheckTable read through
     * read_db and dbRunSql writes through write_db.
     */
    SQLiteDatabase write_db;
    /**
     * Switches on command. return_mode carries the main argument (a URL, key, text or JSON), and
     * call_back_method names the JavaScript function that receives the result, except for
     * localStringSave, where it is the value to store. A string is returned only by commands that
     * answer synchronously and were given no callback; every other path returns null.
     */
    private String doSomeThing(String command, String return_mode, String call_back_method) {
        switch (command) {
            // An empty or null preference shows a toast instead of loading the bare assets folder
            // URL.
            case "local":
                //本地离线调用
                if(localIndex!=null&&localIndex.length()>0){
                    loadUrl("file:///android_asset/"+localIndex);
                }else{
                    Toast.makeText(context,"未设置离线引导内容！",Toast.LENGTH_LONG).show();
                }
                break;
            case "newActivity":
                //新建一个活动窗口
                Intent newIntent = new Intent(context, NewActivity.class);
                newIntent.putExtra("indexPage",return_mode);
                context.startActivity(newIntent);
                break;
            case "dirActivity":
                //窗口旋转方向
                if("1".equals(return_mode)){
                    context.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    context.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case "closeActivity":
                //关闭当前活动窗口
                context.finish();
                break;
            case "exit":
                // finish alone leaves the process running; System.exit(0) then ends the whole
                // process.
                context.finish();
                System.exit(0);
                break;
            case "sysSet":
                //系统全局配置
                Intent sysSetIntent = new Intent(context, SystemSetActivity.class);
                context.startActivity(sysSetIntent);
                break;
            case "sysVerInfo":
                //系统版本信息
                ShowVersionInfo();
                break;
            case "nfcTest":
                Intent nfcIntent = new Intent(context, NFCActivity.class);
                context.startActivity(nfcIntent);
                break;
            case "stopWsService":
                //关闭系统Websocket消息推送服务
                FlyMsgService.StopService( context);
                break;
            case "startWsService":
                // The FOREGROUND_SERVICE permission is only checked on Android 9 (P) and later;
                // older versions start the service straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 3; the payload is stored in the activity's
                        // REQUEST_FOREGROUND_SERVICE_MSG field and the service is not started
                        // here.
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.FOREGROUND_SERVICE}, 3);
                        context.REQUEST_FOREGROUND_SERVICE_MSG=return_mode;
                    }else{
                        FlyMsgService.StartService(context,return_mode);
                    }
                }else {
                    FlyMsgService.StartService(context,return_mode);
                }
                break;
            case "showMsg":
                Toast.makeText(context,return_mode,Toast.LENGTH_LONG).show();
                break;
            // The date and time pickers need a callback to deliver the chosen value to, so without
            // one nothing is shown.
            case "input_SelectDate":
                //展示日期选择框
                if(call_back_method!=null){
                    FlyDateTime.showDatePickerDialog(context, return_mode, call_back_method);
                }
                break;
            case "input_SelectTime":
                //展示时间选择框
                if(call_back_method!=null){
                    FlyDateTime.showTimePickerDialog(context, return_mode, call_back_method);
                }
                break;
            case "localStringSave":
                //保存一个本地字符串
                SharedPreferences.Editor systemConfig_editor = systemConfig.edit();
                if(call_back_method!=null&&call_back_method.length()>0){
                    systemConfig_editor.putString(return_mode, call_back_method);
                }else{
                    systemConfig_editor.remove(return_mode);
                }
                systemConfig_editor.apply();
                break;
            case "dbRunSql":
                //运行Sql语句
                return dbRunSql(return_mode,call_back_method);
            case "dbCheckTable":
                return dbCheckTable(return_mode,call_back_method);
            case "dbGetData":
                return dbGetData_method(return_mode,call_back_method);
            // A missing key yields an empty string, whether it is returned or sent to the
            // callback.
            case "localStringGet":
                //取得一个本地字符串
                if(call_back_method!=null&&call_back_method.length()>0){
                    SendMsg(call_back_method,command,"200", systemConfig.getString(return_mode, ""));
                    return null;
                }else{
                    return systemConfig.getString(return_mode, "");
                }
            case "setBarFontDark":
                //启用/关闭 深色字体
                context.setBarFontDark("true".equals(return_mode));
                break;
            case "reload":
                // JavascriptInterface methods run on a WebView background thread, so the reload is
                // posted to the view's own thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            case "getLocation":
                // getLocation returns null when permissions are missing or the provider is off;
                // this case then breaks, so neither a callback nor a value is produced.
                Location location=getLocation();
                if(location!=null){
                    JSONObject locationObj=new JSONObject();
                    // time is in epoch milliseconds as Location reports it, and altitude is 0 when
                    // the fix carries no altitude.
                    try {
                        locationObj.put("time",location.getTime());
                        locationObj.put("longitude",location.getLongitude());
                        locationObj.put("latitude",location.getLatitude());
                        locationObj.put("altitude",location.getAltitude());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(call_back_method!=null&&call_back_method.length()>0){
                        SendMsg(call_back_method,command,"200", locationObj.toString());
                        return null;
                    }else{
                        return locationObj.toString();
                    }
                }
                break;
            case "openInBrowser":
                // return_mode must be a full URI; the system picks which app handles ACTION_VIEW
                // for it.
                Uri uri = Uri.parse(return_mode);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                break;
            // Without a callback no scan starts and the stored scan callback name stays as it was.
            case "scanCode":
                //启动扫码窗口--或修改扫码参数
                if(call_back_method!=null) {
                    scanCode_method(return_mode,call_back_method);
                }
                break;
            case "downloadFile":
                context.onFlyDownload(return_mode,call_back_method);
                break;
            default:
                // Unknown commands echo return_mode back, either to the callback with status 200
                // or as the return value, e.g. ("ping", "hi") returns "hi".
                if(call_back_method!=null&&call_back_method.length()>0){
                    SendMsg(call_back_method,command,"200",return_mode);
                    return null;
                }else{
                    return return_mode;
                }
        }
        return null;
    }
    //endregion

    //region 显示版本信息
    private void ShowVersionInfo() {
        // Elements 0 and 1 of the array from FlyVersionUtils fill the version code line and the
        // version name line of the dialog.
        Object[] verinfos= FlyVersionUtils.getAppVersion(context);
        new AlertDialog.Builder(context) .setTitle("系统版本") .setMessage("当前系统版本码：" + verinfos[0]+"\r\n\n\n当前系统版本号：" + verinfos[1]) .setIcon(android.R.drawable.ic_dialog_alert) .setPositiveButton("确认", null).show();

    }
    //endregion

    //region 启动网页方法
    private void loadUrl(final String url) {
        // Posting keeps every WebView call on the view's thread, even when the call comes in on
        // the JavaScript bridge thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
    //endregion

    //region javaScript消息发送
    public void SendMsg(String fun_name, String command, String err, String msg) {
        // An empty or null name falls back to recvdMsg, e.g. SendMsg("", "dbRunSql_a", "200",
        // "ok") loads javascript:recvdMsg('dbRunSql_a','200','ok');. Only the three arguments pass
        // through escapeJs; fun_name is inserted as given.
        if(fun_name!=null&&fun_name.length()>0){
            String js_do="javascript:"+fun_name+"('"+escapeJs(command)+"','"+escapeJs(err)+"','"+escapeJs(msg)+"');";
            loadUrl(js_do);
        }else{
            String js_do="javascript:recvdMsg('"+escapeJs(command)+"','"+escapeJs(err)+"','"+escapeJs(msg)+"');";
            loadUrl(js_do);
        }

    }

    //转义后放入单引号的JavaScript字符串中
    private static String escapeJs(String value) {
        // A null argument stays null, and string concatenation in SendMsg then writes the text
        // null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; a quote, CR, LF or U+2028/U+2029 would otherwise end the single-quoted
        // string or the line.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    //endregion

    //region 手动输入方法
    private void  openInput(String Prompt,boolean isNumber,final String call_back_method_name){
        // Manual entry: the prompt becomes the dialog title, and the typed text is sent with the
        // command scanCode, so the page handles it like a scan result.
        final EditText et= new EditText(context);
        if (isNumber){
            // Numeric mode allows digits and a decimal point.
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(Prompt);
        builder.setView(et);
        builder.setPositiveButton("确定输入", new android.content.DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
            SendMsg(call_back_method_name,"scanCode","200", et.getText().toString());
        } });
        // Cancelling sends nothing, so in that case the page gets no callback at all.
        builder.setNegativeButton("取消输入",null);
        builder.show();
    }
    //endregion

    //region 扫码相关
//region 扫码
    private void  scanCode_method(String return_mode,String callback_method){
        // Modes: null, empty or "+" start the portrait camera scanner for any format, "++" scans
        // QR only, "=" uses the landscape scanner, "==" the landscape scanner for 1-D codes only,
        // "-" and "--" turn key-press scanning on and off, and any other text opens the manual
        // input dialog.
        InputKeySaoMiaoCall_back_method_name=callback_method;
        if(return_mode!=null&&return_mode.length()>0) {
            //扫描方式--
            switch (return_mode){
                case "+":
                    //启用摄像头扫码
                    IntentIntegrator integrator0 = new IntentIntegrator(context);
                    integrator0.setCaptureActivity(CustomCaptureActivity.class);
                    integrator0.initiateScan();
                    break;
                case "-":
                    //启用键盘枪扫码
                    InputKeySaoMiaoOpen=true;
                    // Only resets the state; the characters themselves arrive later through
                    // getInputKeySaoMiaoValue.
                    InputKeySaoMiaoValue="";
                    InputKeySaoMiaoIsFirst=true;
                    InputKeySaoMiaoMCaps=false;
                    break;
                case "++":
                    //启用摄像头扫码--二维码
                    IntentIntegrator integrator1 = new IntentIntegrator(context);
                    // 设置要扫描的条码类型，ONE_D_CODE_TYPES：一维码，QR_CODE：二维码
                    integrator1.setDesiredBarcodeFormats("QR_CODE");
                    integrator1.setCaptureActivity(CustomCaptureActivity.class);
                    integrator1.initiateScan();
                    break;
                case "--":
                    //关闭键盘枪扫码
                    InputKeySaoMiaoOpen=false;
                    InputKeySaoMiaoValue="";
                    InputKeySaoMiaoIsFirst=true;
                    InputKeySaoMiaoMCaps=false;
                    break;
                case "=":
                    //启用摄像头扫码--横屏
                    IntentIntegrator integrator2 = new IntentIntegrator(context);
                    integrator2.setCaptureActivity(CustomCaptureHActivity.class);
                    integrator2.initiateScan();
                    break;
                case "==":
                    //启用摄像头扫码--横屏--一维
                    IntentIntegrator integrator3 = new IntentIntegrator(context);
                    // 设置要扫描的条码类型，ONE_D_CODE_TYPES：一维码，QR_CODE：二维码
                    integrator3.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                    integrator3.setCaptureActivity(CustomCaptureHActivity.class);
                    integrator3.initiateScan();
                    break;
                default:
                    // An "N:" prefix asks for numeric input, and the prefix stays part of the
                    // dialog title.
                    if(return_mode.startsWith("N:")){
                        openInput(return_mode,true, callback_method);
                    }else{
                        openInput(return_mode,false, callback_method);
                    }
                    break;
            }
        }else{
            //启用摄像头扫码
            IntentIntegrator integrator = new IntentIntegrator(context);
            integrator.setCaptureActivity(CustomCaptureActivity.class);
            integrator.initiateScan();
        }

    }
//endregion
//region 扫键盘枪
    public boolean getInputKeySaoMiaoValue(int keyCode,KeyEvent event){
        // Handles one key event and returns whether it was consumed; only key-down events count,
        // so key-up always returns false. Enter with a collected value is consumed and marks the
        // value complete, and the value stays readable until the next character starts a new one.
        // The method itself does not check InputKeySaoMiaoOpen.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode==KeyEvent.KEYCODE_ENTER){
                // An Enter with nothing collected is passed on to normal key handling.
                if(InputKeySaoMiaoValue.length()>0){
                    //返回true，拦截事件，不进行正常业务流程，不执行默认操作
                    InputKeySaoMiaoIsFirst=true;
                    return true;
                }else{
                    //没有扫码值时不拦截回车键
                    return false;
                }
            }else if(keyCode==KeyEvent.KEYCODE_SHIFT_LEFT||keyCode==KeyEvent.KEYCODE_SHIFT_RIGHT){
                //shift键，后面的字符要大写--仅下一个字符
                InputKeySaoMiaoMCaps=true;
                // Shift itself adds no character and is not consumed.
                return false;
            }else{
                // Shift, then C, then 1 gives "C1": the C is capitalised, the flag is cleared, and
                // the 1 is appended.
                char add=getInputCode(keyCode);
                if(add!=0){
                    if(InputKeySaoMiaoIsFirst){
                        InputKeySaoMiaoIsFirst=false;
                        InputKeySaoMiaoValue=String.valueOf(add);
                    }else{
                        InputKeySaoMiaoValue=InputKeySaoMiaoValue+ String.valueOf(add);
                    }
                }
                // Cleared after every non-Shift key, unmapped ones included, so Shift affects only
                // the key directly after it.
                InputKeySaoMiaoMCaps=false;
                return false;
            }
        }
        return false;
    }

    private char getInputCode( int keyCode){
        // 0 means the key has no mapping, and the caller then adds nothing.
        char result=0;
        if(keyCode>=KeyEvent.KEYCODE_A&&keyCode<=KeyEvent.KEYCODE_Z){
            // Letter key codes are contiguous, so the offset from KEYCODE_A picks the letter, e.g.
            // KEYCODE_D after Shift gives 'A'+3 = 'D'.
            result=InputKeySaoMiaoMCaps?'A':'a';
            result+=keyCode-KeyEvent.KEYCODE_A;
            InputKeySaoMiaoMCaps=false;
        }else if(keyCode>=KeyEvent.KEYCODE_0&&keyCode<=KeyEvent.KEYCODE_9){
            // Digits ignore Shift, so Shift then 1 still gives '1'.
            result='0';
            result+=keyCode-KeyEvent.KEYCODE_0;
        }else{
            switch (keyCode){
                case KeyEvent.KEYCODE_MINUS:
                    //- _
                    result=InputKeySaoMiaoMCaps?'_':'-';
                    InputKeySaoMiaoMCaps=false;
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    //\ |
                    result=InputKeySaoMiaoMCaps?'|':'\\';
                    InputKeySaoMiaoMCaps=false;
                    break;
                // Slash and period have no shifted form here and leave the flag for the caller to
                // clear.
                case KeyEvent.KEYCODE_SLASH:
                    result='/';
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    result='.';
                    break;
            }
        }
        return result;
    }



//endregion
//endregion

    //region 定位
    @JavascriptInterface
    public void startLocation(int locationPurposeIndex) {
        //定位接口
        if(locationPurposeIndex==0){
            // 0 maps to Transport, 1 to Sport, and any other index, negatives included, to SignIn.
            locationPurpose=AMapLocationClientOption.AMapLocationPurpose.Transport;
        }else  if(locationPurposeIndex==1){
            locationPurpose=AMapLocationClientOption.AMapLocationPurpose.Sport;
        }else{
            locationPurpose=AMapLocationClientOption.AMapLocationPurpose.SignIn;
        }

        // All seven permissions must be granted; if one is missing, the whole set is requested
        // under code 3636 and location is not started in this call.
        int permissionCheck0 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck1 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_NETWORK_STATE);
        int permissionCheck3 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_WIFI_STATE);
        int permissionCheck4 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.CHANGE_WIFI_STATE);
        int permissionCheck5 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.READ_PHONE_STATE);
        int permissionCheck6 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        if (permissionCheck0 != PackageManager.PERMISSION_GRANTED || permissionCheck1 != PackageManager.PERMISSION_GRANTED|| permissionCheck2 != PackageManager.PERMISSION_GRANTED
           || permissionCheck3 != PackageManager.PERMISSION_GRANTED|| permissionCheck4 != PackageManager.PERMISSION_GRANTED|| permissionCheck5 != PackageManager.PERMISSION_GRANTED
                ||permissionCheck6 != PackageManager.PERMISSION_GRANTED
        ) {
            // 用户未开启定位权限
            String[] mPermissionList = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                ,Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE,Manifest.permission.READ_PHONE_STATE
              ,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};

            ActivityCompat.requestPermissions(context, mPermissionList, 3636);
            // 请求定位权限
        }else{
            startLocation_do();
        }

    }

    public void startLocation_do() {
        // The listener, option and client are each created only when null, so repeated calls reuse
        // them.
        if(mLocationListener ==null){
            mLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Error code 0 means success; the address is escaped, while latitude and
                    // longitude are plain numbers passed as quoted strings to the page's
                    // onLocationChanged.
                    if (aMapLocation !=null&& aMapLocation.getErrorCode() == 0){
                        loadUrl("javascript:onLocationChanged('"+aMapLocation.getLatitude()+"','"+aMapLocation.getLongitude()+"','"+ escapeJs(aMapLocation.getAddress())+"');");
                    } else if (aMapLocation != null) {
                        String errText = "获取位置信息失败, " + "错误代码："+ aMapLocation.getErrorCode() + "，错误信息：" + aMapLocation.getErrorInfo();
                        Toast.makeText(context,errText,Toast.LENGTH_LONG).show();
                    }
                }
            };
        }
        if(mLocationOption ==null){
            mLocationOption = new AMapLocationClientOption();
        }
        if(mLocationClient ==null){
            mLocationClient = new AMapLocationClient(context.getApplicationContext());
            //设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
        }
        // The purpose is reapplied on every call, so calling again with a new index changes it.
        mLocationOption.setLocationPurpose(locationPurpose);
        mLocationClient.setLocationOption(mLocationOption);
        // Stopping first turns a repeated call into a restart that uses the updated option.
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }

    @JavascriptInterface
    public void stopLocation(){
        if (mLocationClient !=null) {
            // onDestroy releases the client; setting it to null makes the next startLocation_do
            // build a fresh one with the kept listener and option.
            mLocationClient.onDestroy();
            mLocationClient =null;
        }
    }

    private Location getLocation(){
        // Same permission set as startLocation, but requested under code 36360 instead of 3636.
        int permissionCheck0 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck1 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_NETWORK_STATE);
        int permissionCheck3 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_WIFI_STATE);
        int permissionCheck4 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.CHANGE_WIFI_STATE);
        int permissionCheck5 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.READ_PHONE_STATE);
        int permissionCheck6 = ContextCompat.checkSelfPermission(context.getApplication(), Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        if (permissionCheck0 != PackageManager.PERMISSION_GRANTED || permissionCheck1 != PackageManager.PERMISSION_GRANTED|| permissionCheck2 != PackageManager.PERMISSION_GRANTED
                || permissionCheck3 != PackageManager.PERMISSION_GRANTED|| permissionCheck4 != PackageManager.PERMISSION_GRANTED|| permissionCheck5 != PackageManager.PERMISSION_GRANTED
                ||permissionCheck6 != PackageManager.PERMISSION_GRANTED
        ) {
            // 用户未开启定位权限
            String[] mPermissionList = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                    ,Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE,Manifest.permission.READ_PHONE_STATE
                    ,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};

            ActivityCompat.requestPermissions(context, mPermissionList, 36360);
        }else{
            // A location is only asked for when a provider is enabled; otherwise the user sees a
            // toast and null is returned.
            if (FlyLocationTools.getInstance(context).isLocationProviderEnabled()) {
                return FlyLocationTools.getInstance(context).getLocation();
            } else {
                Toast.makeText(context,"没有打开定位服务，请先打开定位服务！", Toast.LENGTH_SHORT).show();
            }
        }
        return null;
    }

    //endregion

    //region 数据库操作

    private String dbGetData_method(String return_mode,String callback_method){
        // Expects JSON such as
        // {"code":"u1","table":"user","columns":["id","name"],"where":"id=?","where_paras":["1"]},
        // and each row becomes an object keyed by the requested column names, sent under the
        // command dbGetData_u1. The outer try covers bad JSON or a missing code, which is reported
        // as plain dbGetData because no code is known.
        try {
            JSONObject param=new JSONObject(return_mode);
            String collbackCode=param.getString("code");
            try {
                // Errors from here on are tagged with the request's code.
                JSONArray columns_list=param.getJSONArray("columns");
                String[] columns=new String[columns_list.length()];
                for(int i=0;i<columns_list.length();i++){
                    columns[i]=columns_list.getString(i);
                }
                String table=param.getString("table");
                //数据库结果
                String where="";
                String[] where_paras={};
                String groupBy="";
                String having="";
                String orderBy="";

                if(param.has("where"))
                    where=param.getString("where");
                if(param.has("where_paras")){
                    JSONArray where_paras_list=param.getJSONArray("where_paras");
                    where_paras =new String[where_paras_list.length()];
                    for(int i=0;i<where_paras_list.length();i++){
                        where_paras[i]=where_paras_list.getString(i);
                    }
                }
                if(param.has("groupBy"))
                    groupBy=param.getString("groupBy");
                if(param.has("having"))
                    having=param.getString("having");
                if(param.has("orderBy"))
                    orderBy=param.getString("orderBy");

                Cursor db_cursor= read_db.query(table,columns,where,where_paras,groupBy,having,orderBy);
                JSONArray resultList=new JSONArray();
                while (db_cursor.moveToNext()) {
                    JSONObject resultOne=new JSONObject();
                    for(int i=0;i<columns.length;i++){
                        // Values are read with getString, so numbers arrive as text, and a NULL
                        // value drops that key from the row object because put with null removes
                        // the mapping.
                        resultOne.put(columns[i],db_cursor.getString(db_cursor.getColumnIndex(columns[i])));
                    }
                    resultList.put(resultOne);
                }
                db_cursor.close();
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbGetData_"+collbackCode,"200", resultList.toString());
                    return null;
                }else{
                    return resultList.toString();
                }
            }catch (Exception e){
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbGetData_"+collbackCode,"500", e.getMessage());
                    return null;
                }else{
                    // Without a callback the error comes back with an "error:" prefix, which
                    // dbCheckTable and dbRunSql do not add.
                    return "error:"+e.getMessage();
                }
            }
        }catch (Exception e){
            if(callback_method!=null&&callback_method.length()>0) {
                SendMsg(callback_method,"dbGetData","500", e.getMessage());
                return null;
            }else{
                return "error:"+e.getMessage();
            }
        }
    }

    private String dbCheckTable(String return_mode,String callback_method){
        try {
            // Looks return_mode up as a table name in sqlite_master and answers "1" if it exists
            // or "0" if not, e.g. "user" gives "1" once a user table was created; the callback
            // command carries the name, as dbCheckTable_user.
            String[] columns={"name"};
            String selection = "type=? and name=?";
            String[] selectionArgs = {"table",return_mode};
            String groupBy = "";
            String having = "";
            String orderBy = "";
            Cursor db_cursor= read_db.query("sqlite_master",columns,selection,selectionArgs,groupBy,having,orderBy);
            JSONArray result=new JSONArray();
            while (db_cursor.moveToNext()) {
                result.put(db_cursor.getString(db_cursor.getColumnIndex("name")));
            }
            db_cursor.close();
            if(result.length()>0){
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbCheckTable_"+return_mode,"200", "1");
                    return null;
                }else{
                    return "1";
                }
            }else{
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbCheckTable_"+return_mode,"200", "0");
                    return null;
                }else{
                    return "0";
                }
            }
        }catch (Exception e){
            if(callback_method!=null&&callback_method.length()>0) {
                SendMsg(callback_method,"dbCheckTable_"+return_mode,"500", e.getMessage());
                return null;
            }else{
                return e.getMessage();
            }
        }
    }

    private String dbRunSql(String return_mode,String callback_method){
        // Declared outside the try, but the outer catch does not use it and reports plain
        // dbRunSql.
        String collbackCode= "";
        try {
            // Expects {"code":"c1","sql":"..."}; execSQL runs one statement and returns nothing,
            // so success is reported only as "ok".
            JSONObject param=new JSONObject(return_mode);
            collbackCode=param.getString("code");
            String sql=param.getString("sql");
            try {
                // Only SQLException is reported here with the code; other runtime failures from
                // execSQL fall to the outer catch and lose the code suffix.
                write_db.execSQL(sql);
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbRunSql_"+collbackCode,"200", "ok");
                    return null;
                }else{
                    return "ok";
                }
            }catch (SQLException e){
                if(callback_method!=null&&callback_method.length()>0) {
                    SendMsg(callback_method,"dbRunSql_"+collbackCode,"500", e.getMessage());
                    return null;
                }else{
                    return e.getMessage();
                }
            }
        }catch (Exception e){
            if(callback_method!=null&&callback_method.length()>0) {
                SendMsg(callback_method,"dbRunSql","500", e.getMessage());
                return null;
            }else{
                return e.getMessage();
            }
        }
    }
    //endregion
}
