/*
 * Runs a live radiation-dose session against a Bluetooth meter and keeps its history in the local
 * database. When onResume finds a device MAC and the subtitle still reads "设备", it opens a
 * HistoryItem row, reports the start over the record web socket, starts a one-second elapsed-time
 * timer and subscribes to device notifications. 16-byte reading frames then pass through
 * dealRecvData into the gauge, the alarm check, DetailItem rows, the running totals and the map,
 * camera and special screens, while reply frames become EventBus messages handled in
 * onMessageEvent. A session ends through the subtitle click, a lost connection or appExit, and
 * each of these recomputes the session total from its stored readings and rebuilds pastTotal from
 * every stored session. Around this the activity runs a one-shot AMap location request, a daily
 * privacy and permission prompt, and sharing of screenshots and camera photos to the WeChat
 * timeline.
 */
package com.pelmevex.miniequip.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.pelmevex.miniequip.MyApplication;
import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.custom.InstrumentBoard;
import com.pelmevex.miniequip.entity.DetailItem;
import com.pelmevex.miniequip.entity.HistoryItem;
import com.pelmevex.miniequip.entity.MessageEvent;
import com.pelmevex.miniequip.entity.UserSettings;
import com.pelmevex.miniequip.utils.BluetoothUtil;
import com.pelmevex.miniequip.utils.GreenDaoManager;
import com.pelmevex.miniequip.utils.MySoundPool;
import com.pelmevex.miniequip.utils.RecordWebSocket;
import com.pelmevex.miniequip.utils.ScreenShotListenManager;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;

public class MainActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions by checkLocationPermission and matched by the
     * first case of onRequestPermissionsResult, where a grant starts the location client.
     */
    private static final int BAIDU_READ_PHONE_STATE = 100;

    /**
     * Gauge fed with the current reading times 100, truncated to int, so a reading of 0.37 μSv/h
     * is passed as 37; every session-ending path sets it back to 0.
     */
    @BindView(R.id.board)
    InstrumentBoard board;
    @BindView(R.id.total_tv)
    TextView totalTv;
    @BindView(R.id.time_tv)
    TextView timeTv;
    @BindView(R.id.top_tv)
    TextView topTv;
    /**
     * Shows the battery value from the second float of a reading frame, cut to an int before
     * display.
     */
    @BindView(R.id.ele_tv)
    TextView eleTv;
    /**
     * Each session-ending path hides this image and clears its animation, but only when alarm is
     * true.
     */
    @BindView(R.id.alarm_background)
    ImageView alarmImage;
    @BindView(R.id.start_stop_btn)
    Button startStopBtn;
    @BindView(R.id.state_tv)
    TextView stateTv;

    /**
     * Armed by the first back press and cleared by a delayed runnable 2000 ms later; a second
     * press while it is true exits the app.
     */
    private boolean mIsExit;

    boolean alarm = false;

    //start表示机器是开始检测了么
    private boolean start = false;
    //当前测量值
    private float value = 0;
    /**
     * Cumulative dose in μSv across all sessions. It is rebuilt as the sum of every HistoryItem
     * total at creation and at session end, replaced by the stored UserSettings value in onResume
     * and by the device-reported value on GetTotalValue, and grows by reading/3600 with each
     * reading.
     */
    private float pastTotal;
    /**
     * Highest reading seen, shown in topTv. The connection listener and a successful clear reset
     * it to 0; the subtitle-click and appExit end paths leave it unchanged.
     */
    private float maxValue = 0;
    private int eleValue = 0;
    //本次测量开始的时间
    private Date startTime;
    /**
     * Carries the 2000 ms watchdog posted by the clear menu item; onMessageEvent removes its
     * callbacks when the clear acknowledgement arrives.
     */
    private Handler clearHandler;
    /**
     * Set false just before the clear command is sent and true when the acknowledgement arrives;
     * the watchdog reports a failure only if it is still false after 2000 ms.
     */
    private boolean clearSuccess;

    /**
     * Database row of the running session. Its id comes from the insert in onResume or after a
     * clear, and every DetailItem written by dealRecvData points to it through historyId.
     */
    private HistoryItem currentItem;

    /**
     * Shared between the elapsed-time display and the alarm message; both uses run inside
     * runOnUiThread, so the shared instance is only touched on the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**定位监听**/
    private boolean needToSendLocation = false;
    /**
     * Last successful fix, kept static. onResume copies it into recordInit and dealRecvData adds
     * its coordinates to each detailInsert; it stays null until a fix with error code 0 arrives.
     */
    public static AMapLocation currentLocation;
    public AMapLocationClient mLocationClient = null;
    /**
     * Only a non-null location with error code 0 updates currentLocation and locationStr; an error
     * is logged and the earlier values, possibly null, stay in place.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener(){
        @Override
        public void onLocationChanged(AMapLocation location) {

            if (location != null) {
                if (location.getErrorCode() == 0) {
                    currentLocation = location;
                    location.getCountry();//国家信息
                    location.getProvince();//省信息
                    location.getCity();//城市信息
                    location.getDistrict();//城区信息
                    location.getStreet();//街道信息
                    // Street and street number are joined without a separator, so city "A",
                    // district "B", street "C Rd" and number "5" give "A B C Rd5"; the camera
                    // screen receives this text as its "location" extra.
                    locationStr = location.getCity() + " " + location.getDistrict() + " " + location.getStreet() +
                            location.getStreetNum();
                    // The flag is cleared before sending, so only the first successful fix after a
                    // location-less recordInit produces a recordLocation message.
                    if (needToSendLocation) {
                        needToSendLocation = false;
                        Map<String, Object> data = new HashMap<>();
                        data.put("country", location.getCountry());
                        data.put("province", location.getProvince());
                        data.put("city", location.getCity());
                        data.put("localDes", location.getDistrict() + " " + location.getStreet());
                        data.put("longitude", location.getLongitude());
                        data.put("latitude", location.getLatitude());
                        // Uses the same envelope as every socket message here, a "type" string
                        // plus a "data" map, serialized with Gson.
                        Map<String, Object> map = new HashMap<>();
                        map.put("type", "recordLocation");
                        map.put("data", data);
                        Gson gson = new Gson();
                        RecordWebSocket.getChartWebSocket().sendMessage(gson.toJson(map));
                    }
                } else {
                    Log.e("AmapError","location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        }
    };
    /**
     * Stays null until the first successful fix, so a camera screen opened earlier receives a null
     * "location" extra.
     */
    private String locationStr = null;

    /**
     * The subtitle doubles as the session control: it reads "断开" while a session runs, and a click
     * then ends the session; in any other state the click opens SearchActivity to choose a device.
     */
    private View.OnClickListener subtitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getSubTitle().getText() == "断开") {
                if (MySoundPool.getInstance().isPlaying()) {
                    MySoundPool.getInstance().stopPlay();
                }
                // Clearing myDialog, check and showTotal means the next session starts with no
                // alarm latch and no pending offline-total message.
                myDialog = null;
                check = false;
                showTotal = false;
                value = 0;
                if (alarm) {
                    alarm = false;
                    alarmImage.setVisibility(View.INVISIBLE);
                    alarmImage.clearAnimation();
                }
                // Stops the elapsed-time task scheduled in onResume, so timeTv stops changing
                // before it is reset below.
                timer.cancel();
                // The stored row is reloaded and its total rebuilt from its readings, each counted
                // as reading/3600 μSv, a μSv/h rate held for one second: readings 3.6 and 7.2 give
                // 0.001 + 0.002 = 0.003. This replaces the running total built in dealRecvData,
                // which also added the device's offline total.
                if (currentItem.getId() != null) {
                    currentItem = GreenDaoManager.getInstance().getSession().getHistoryItemDao().load(currentItem.getId());
                    double tempTotal = 0.0;
                    for (DetailItem detailItem : currentItem.getDetailItemList()) {
                        tempTotal += detailItem.getValue() / (3600.0);
                    }
                    currentItem.setTotal(tempTotal);
                    GreenDaoManager.getInstance().getSession().getHistoryItemDao().update(currentItem);

                    // pastTotal is rebuilt from every stored session, so the finished session's
                    // recomputed total replaces the per-reading increments added during it.
                    List<HistoryItem> list = GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll();
                    pastTotal = 0;
                    for (HistoryItem item : list) {
                        pastTotal += item.getTotal();
                    }
                }
                // Clearing the MAC after disconnecting means the next onResume does not start a
                // session, and onPause skips its unregister branch.
                BluetoothUtil.getClient().disconnect(BluetoothUtil.getMac());
                BluetoothUtil.setMac(null);
                start = false;
                // Resetting the subtitle to "设备" is what lets a later onResume with a MAC start a
                // new session.
                getSubTitle().setText("设备");
                board.setReferValue(0);
                totalTv.setText("0.00 μSv");
                timeTv.setText("00:00:00");
                topTv.setText("0.00 μSv/h");
                eleTv.setText("0 %");
                stateTv.setText("设备尚未连接");
            }else {

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SearchActivity.class);
                startActivity(intent);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);



        getToolbarTitle().setText("智能辐射检测");
        getSubTitle().setText("设备");
        getSubTitle().setClickable(true);
        getSubTitle().setOnClickListener(subtitleClickListener);

        // Screenshots are handled only between manager.startListen in onResume and
        // manager.stopListen in onPause. On API 23 and above without storage permission, the path
        // is saved and request 101 is raised, and the share runs from onRequestPermissionsResult
        // once granted.
        manager = ScreenShotListenManager.newInstance(this);
        manager.setListener(
                new ScreenShotListenManager.OnScreenShotListener() {
                    @Override
                    public void onShot(String imagePath) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                                shareImagePath = imagePath;
                                return;
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                                shareWXTimeLine(bitmap);
                            }
                        }else {
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            shareWXTimeLine(bitmap);
                        }
                    }
                });

        // Seeds the cumulative total from all stored sessions before any device or settings value
        // is known.
        List<HistoryItem> list = GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll();
        pastTotal = 0;
        for (HistoryItem item : list) {
            pastTotal += item.getTotal();
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // checkLocationPermission runs before the permission date is written further down. On
            // first launch it therefore finds no date and asks for permissions.
            checkLocationPermission();
        } else {
            // The same one-shot, address-returning, uncached client setup appears in
            // checkLocationPermission and in the permission result too, so keep all three in step.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位只定位一次
            mLocationOption.setOnceLocationLatest(true);
            //设置返回地址信息
            mLocationOption.setNeedAddress(true);
            //设置为不使用缓存
            mLocationOption.setLocationCacheEnable(false);
            mLocationClient.setLocationListener(mLocationListener);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mLocationClient.startLocation();
        }

        // With a MAC already set when the activity is created, the device screen is opened
        // straight away.
        if (BluetoothUtil.getMac() != null) {
            Intent intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            startActivity(intent);
        }

        // Needed for onMessageEvent; appExit and onDestroy each unregister.
        EventBus.getDefault().register(this);

        // Two preference keys come from MyApplication.version: the plain key holds a boolean for
        // the privacy policy, and the key with "permission" appended holds the first-prompt day as
        // yyyy-MM-dd. Nothing here sets the boolean to true.
        SharedPreferences sharedPreferences = MyApplication.findActivity(MainActivity.class)
                .getPreferences(Context.MODE_PRIVATE);
        boolean showPrivacyPolicy = sharedPreferences.getBoolean(MyApplication.version, false);
        if (!showPrivacyPolicy) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String permissionDateStr = sharedPreferences.getString(MyApplication.version + "permission", "");
            // The first launch stores today's date and shows the policy. Later launches show it
            // again once more than 24 hours have passed since midnight of the stored day, so the
            // day after the stored date already qualifies.
            if (permissionDateStr.equals("")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(MyApplication.version + "permission", simpleDateFormat.format(new Date()));
                editor.commit();
                showPrivacyPolicyActivity();
            } else {
                Date permissionDate = null;
                try {
                    permissionDate = simpleDateFormat.parse(permissionDateStr);
                } catch (ParseException e) {

                }
                long time = (new Date()).getTime() - permissionDate.getTime();
                if (time > 24 * 60 * 60 * 1000) {
                    showPrivacyPolicyActivity();
                }
            }
        }
    }

    /**
     * Opens PrivacyPolicyActivity on top of this screen; it is called from onCreate only, while
     * the privacy boolean is still false.
     */
    private void showPrivacyPolicyActivity(){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * 检查定位权限，已授权则开始定位，否则申请权限
     */
    public void checkLocationPermission() {
        // Location starts at once when both the coarse and the fine permission are granted.
        // Otherwise the request is raised when no date is stored, or when more than 24 hours have
        // passed since midnight of the stored day; within that window, or if the stored date
        // cannot be parsed, nothing is asked and location does not start.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            SharedPreferences sharedPreferences = MyApplication.findActivity(MainActivity.class)
                    .getPreferences(Context.MODE_PRIVATE);
            String permissionDateStr = sharedPreferences.getString(MyApplication.version + "permission", "");
            if (permissionDateStr.equals("")) {
                //提示用户应该去应用设置界面手动开启权限
                Toast.makeText(getApplicationContext(), "没有权限,请手动开启定位权限", Toast.LENGTH_SHORT).show();
                // The result arrives with request code 100, and only the first entry,
                // ACCESS_COARSE_LOCATION, is examined there.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CAMERA,
                                Manifest.permission.INTERNET,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.CHANGE_WIFI_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, BAIDU_READ_PHONE_STATE);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date permissionDate = null;
                try {
                    permissionDate = simpleDateFormat.parse(permissionDateStr);
                    long time = (new Date()).getTime() - permissionDate.getTime();
                    if (time > 24 * 60 * 60 * 1000) {
                        Toast.makeText(getApplicationContext(), "没有权限,请手动开启定位权限", Toast.LENGTH_SHORT).show();
                        ActivityCompat.requestPermissions(this,
                                new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.ACCESS_WIFI_STATE,
                                        Manifest.permission.CHANGE_WIFI_STATE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, BAIDU_READ_PHONE_STATE);
                    }
                } catch (ParseException e) {

                }
            }
        } else {
            // Both location permissions are already granted, so the one-shot, address-returning
            // client starts directly and reports to mLocationListener.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位只定位一次
            mLocationOption.setOnceLocationLatest(true);
            //设置返回地址信息
            mLocationOption.setNeedAddress(true);
            //设置为不使用缓存
            mLocationOption.setLocationCacheEnable(false);
            mLocationClient.setLocationListener(mLocationListener);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mLocationClient.startLocation();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes: 100 is the location batch from checkLocationPermission, 101 is storage
        // for screenshot sharing, 2233 is the camera and 2234 is location for the map.
        switch (requestCode) {
            case BAIDU_READ_PHONE_STATE:
                // Only the first grant result, the coarse-location entry of the batch, decides
                // whether the location client starts.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "获取位置权限失败，请手动开启", Toast.LENGTH_SHORT).show();
                } else {
                    mLocationClient = new AMapLocationClient(getApplicationContext());
                    //初始化定位参数
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                    //设置定位模式为高精度模式
                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    //设置定位只定位一次
                    mLocationOption.setOnceLocationLatest(true);
                    //设置返回地址信息
                    mLocationOption.setNeedAddress(true);
                    //设置为不使用缓存
                    mLocationOption.setLocationCacheEnable(false);
                    mLocationClient.setLocationListener(mLocationListener);
                    //设置定位参数
                    mLocationClient.setLocationOption(mLocationOption);
                    // 启动定位
                    mLocationClient.startLocation();
                }
                break;
            // Decodes the path the screenshot listener saved in shareImagePath before it requested
            // storage access, then shares it.
            case 101:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "获取权限失败，请手动开启", Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(shareImagePath);
                    shareWXTimeLine(bitmap);
                }
                break;
            // Repeats the camera button's launch after a grant, including request code 1024 and
            // setting showCamera so readings are pushed to the camera screen.
            case 2233:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    Log.i("Main", "Camera");
                    intent.setClass(MainActivity.this, CameraActivity.class);
                    intent.putExtra("location", locationStr);
                    startActivityForResult(intent, 1024);
                    showCamera = true;
                }
                break;
            // Repeats the map button's launch after a grant and sets showLocal so dealRecvData
            // forwards readings to MapActivity.
            case 2234:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    Log.i("Main", "Location");
                    intent.setClass(MainActivity.this, MapActivity.class);
                    startActivity(intent);
                    showLocal = true;
                }
                break;
        }
    }

    /**
     * Written by the connection listener on each status change and read only inside that listener.
     */
    private boolean mConnected;
    private ScreenShotListenManager manager;

    /**
     * Reaching onResume means the map or camera screen is no longer in front, so their forwarding
     * flags are cleared first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showLocal = false;
        showCamera = false;

        // Returning from SpecialActivity consumes the flag and returns early, which skips both the
        // screenshot listening and the session-start check for this resume.
        if  (showSpecial) {
            showSpecial = false;
            return;
        }

        manager.startListen();

        // A session starts only when a MAC is set and the subtitle still reads "设备"; a running
        // session has already switched it to "断开", so resuming during a session does not start a
        // second one.
        if (BluetoothUtil.getMac() != null) {

            // Shows the stored cumulative total before the first reading or device reply arrives.
            pastTotal = UserSettings.getInstance().getTotalValue();
            totalTv.setText(String.format(Locale.CHINA, "%.2f %s", pastTotal, "μSv"));

            if (getSubTitle().getText().equals("设备")) {

                RecordWebSocket.getChartWebSocket();
                // The listener stays registered while the session runs; onPause skips
                // unregistering because the subtitle then reads "断开".
                BluetoothUtil.getClient().registerConnectStatusListener(BluetoothUtil.getMac(),
                        mConnectStatusListener);

                getSubTitle().setText("断开");
                stateTv.setText("测量进行中");
                start = true;
                startTime = new Date();

                // A new Timer per session; each of the three end paths cancels this instance.
                timer = new Timer();

                // The row is inserted at once with zero count, time and total, and the returned id
                // is kept so readings can be linked to it from the first frame.
                currentItem = new HistoryItem();
                currentItem.setStartTime(startTime);
                currentItem.setCount(0);
                currentItem.setKeepTime(0);
                currentItem.setTotal(0.0);
                currentItem.setId(GreenDaoManager.getInstance().getSession().getHistoryItemDao().insert(currentItem));

                // The recordInit payload carries start time, threshold, a zero dose, the device
                // MAC and, when a fix exists, the address and coordinates; without a fix,
                // needToSendLocation defers the location to the listener.
                Map<String, Object> data = new HashMap<>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                data.put("startTime", dateFormat.format(new Date()));
                data.put("thresholdValue", UserSettings.getInstance().getThresholdValue());
                data.put("totalDose", 0);
                data.put("equipAddress", BluetoothUtil.getMac());
                if (currentLocation != null) {
                    AMapLocation location = currentLocation;
                    data.put("country", location.getCountry());
                    data.put("province", location.getProvince());
                    data.put("city", location.getCity());
                    data.put("localDes", location.getDistrict() + " " + location.getStreet());
                    data.put("longitude", location.getLongitude());
                    data.put("latitude", location.getLatitude());
                } else {
                    needToSendLocation = true;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("type", "recordInit");
                map.put("data", data);
                Gson gson = new Gson();
                RecordWebSocket.getChartWebSocket().sendInitMessage(gson.toJson(map));
                // Runs every 1000 ms from no delay. The task runs on the timer's thread, so the
                // text update is posted to the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //每秒刷新测量时长
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Date nowTime = new Date();
                                // The elapsed milliseconds are shifted back by the default
                                // zone's offset so that format, which renders in that zone, shows
                                // elapsed time. For example, 65 000 ms reads 00:01:05.
                                long elapsed = nowTime.getTime() - startTime.getTime();
                                Date elapsedTime = new Date(elapsed - TimeZone.getDefault().getOffset(elapsed));
                                timeTv.setText(format.format(elapsedTime));
                            }
                        });
                    }
                }, 0, 1000);

                // Subscribes to the receive characteristic; onResponse only logs success, and
                // every frame arrives in onNotify.
                BluetoothUtil.getClient().notify(BluetoothUtil.getMac(), BluetoothUtil.getRecService().getUUID(),
                        BluetoothUtil.getRecCharacter().getUuid(), new BleNotifyResponse() {
                            @Override
                            public void onResponse(int code) {
                                if (code == REQUEST_SUCCESS) {
                                    Log.e("MainMain", "NotifyOn");
                                }
                            }

                            @Override
                            public void onNotify(UUID service, UUID character, byte[] value) {

                                // Reading frames are accepted only while a session is running and
                                // only when they are exactly 16 bytes with -52 and 23 as the first
                                // two bytes.
                                if (start) {
                                    if (value.length == 16 && value[0] == -52 && value[1] == 23) {
                                        dealRecvData(value);
                                    }
                                }

                                // Reply frames share the first byte -52 and are told apart by the
                                // second: 17 carries the threshold, 18 the device total, and 19,
                                // 20 and 21 acknowledge clear, threshold change and time change
                                // when byte 3 equals 85.
                                if (value[0] == -52 && (value[1] == 17)) {
                                    // Bytes 3 to 6 are copied in reverse, and byteToFloat then
                                    // reads index 0 as the lowest byte, so the float is taken
                                    // big-endian: bytes 3F 80 00 00 give bits 0x3F800000, which is
                                    // 1.0.
                                    for (int i = 0;i < floatBytes1.length;++i) {
                                        floatBytes1[i] = value[6-i];
                                    }
                                    final float thrValue = byteToFloat(floatBytes1);
                                    MessageEvent messageEvent = MessageEvent.getInstance("GetThrValue");
                                    messageEvent.data = thrValue;
                                    EventBus.getDefault().post(messageEvent);
                                    // Keeps the current sound mode and stores the threshold the
                                    // device reports.
                                    UserSettings.getInstance().setNewValue(UserSettings.getInstance().isPlaySoundMode(),
                                            thrValue);
                                    // The first threshold reply asks the device for its total
                                    // once; firstGetThr is set false here and nowhere else, so
                                    // this happens once per activity instance. The reply with
                                    // second byte 18 reaches onMessageEvent as GetTotalValue.
                                    if (firstGetThr) {
                                        firstGetThr = false;
                                        BluetoothUtil.getTotalValue();
                                    }
                                } else if (value[0] == -52 && (value[1] == 18)) {
                                    for (int i = 0;i < floatBytes1.length;++i) {
                                        floatBytes1[i] = value[6-i];
                                    }
                                    final float totalValue = byteToFloat(floatBytes1);
                                    MessageEvent messageEvent = MessageEvent.getInstance("GetTotalValue");
                                    messageEvent.data = totalValue;
                                    EventBus.getDefault().post(messageEvent);

                                } else if (value[0] == -52 && (value[1] == 19)) {
                                    if (value[3] == 85) {
                                        EventBus.getDefault().post(MessageEvent.getInstance("TotalValueClearSuccess"));
                                    }
                                } else if (value[0] == -52 && (value[1] == 20)) {
                                    if (value[3] == 85) {
                                        EventBus.getDefault().post(MessageEvent.getInstance("ThrValueChangeSuccess"));
                                    }
                                } else if (value[0] == -52 && (value[1] == 21)) {
                                    if (value[3] == 85) {
                                        EventBus.getDefault().post(MessageEvent.getInstance("TimeValueChangeSuccess"));
                                    }
                                }
                            }
                        });

                // Starts the query chain of threshold reply, then total request, then total reply;
                // it is sent after the notify call so that the replies go to the handler above.
                BluetoothUtil.getThrValue();
            }
        }
    }

    /**
     * The 16-byte frame holds three big-endian floats, bytes 2 to 5 the reading, 6 to 9 the
     * battery value and 10 to 13 a dose the device gathered while offline, each reversed into a
     * scratch array for byteToFloat.
     */
    private void dealRecvData(byte[] bytes) {
        for (int i = 0;i < floatBytes1.length;++i) {
            floatBytes1[i] = bytes[5-i];
        }
        for (int i = 0;i < floatBytes2.length;++i) {
            floatBytes2[i] = bytes[9-i];
        }
        for (int i = 0;i < floatBytes3.length;++i) {
            floatBytes3[i] = bytes[13-i];
        }
        final float valueTemp = byteToFloat(floatBytes1);
        final float ele = byteToFloat(floatBytes2);
        final float totalValue = byteToFloat(floatBytes3);

        Log.i("Main", "totalValue: " + totalValue);

        // Each reading is sent as detailInsert only while the socket reports connected; readings
        // that arrive while it is not connected are not sent here.
        if (RecordWebSocket.getChartWebSocket().connected) {
            Map<String, Object> data = new HashMap<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            data.put("timeStamp", dateFormat.format(new Date()));
            data.put("electricQuantity", ele);
            data.put("value", valueTemp);
            data.put("equipAddress", BluetoothUtil.getMac());
            if (currentLocation != null) {
                data.put("longitude", currentLocation.getLongitude());
                data.put("latitude", currentLocation.getLatitude());
            }

            Map<String, Object> map = new HashMap<>();
            map.put("type", "detailInsert");
            map.put("data", data);
            Gson gson = new Gson();
            RecordWebSocket.getChartWebSocket().sendMessage(gson.toJson(map));
        }

        // The database writes, dialogs and view updates all run on the UI thread, which also keeps
        // access to value, maxValue, pastTotal and currentItem on one thread.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                value = valueTemp;
                // The alarm check runs first, so myDialog already reflects an alarm raised by this
                // reading when the offline-total dialog logic below tests it.
                dealValueSound(value);
                eleValue = (int) ele;
                board.setReferValue((int)(value * 100));
                if (maxValue < value) {
                    maxValue = value;
                }
                // The flags are set only when the matching screen was started and are cleared in
                // onResume, so the cast relies on that screen still being the current activity.
                if (showLocal) {
                    ((MapActivity) MyApplication.currentActivity()).setCurrentValue(value);
                }
                if (showCamera) {
                    ((CameraActivity) MyApplication.currentActivity()).setCurrentValue(value);
                }
                // An offline dose above 0.01 μSv is announced at once when no alarm dialog is up.
                // With an alarm dialog showing, the text is stored in totalStr and showTotal is
                // set, and the block below shows it on the first later reading after the alarm
                // dialog has been dismissed.
                if (totalValue > 0.01 && showTotal == false) {
                    Log.i("Main", "inTotal");
                    if (myDialog == null) {
                        Log.i("Main", "showTotalNo");
                        new AlertDialog.Builder(MainActivity.this).setTitle("提示")
                                .setMessage(String.format(Locale.CHINA, "设备离线时累计的剂量值为 %.2f  μSv", totalValue))
                                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        Log.i("Main", "getTotal");
                        showTotal = true;
                        totalStr = String.format(Locale.CHINA, "设备离线时累计的剂量值为 %.2f  μSv", totalValue);
                    }
                }

                if (showTotal && myDialog == null){
                    Log.i("Main", "showTotal");
                    showTotal = false;
                    new AlertDialog.Builder(MainActivity.this).setTitle("提示")
                            .setMessage(totalStr)
                            .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                // Each reading adds one DetailItem, one to both count and keepTime, and
                // reading/3600 plus the offline dose to the session total; a reading of 3.6 with
                // no offline dose adds 0.001 μSv.
                if(currentItem != null) {
                    DetailItem detailItem = new DetailItem();
                    detailItem.setHistoryId(currentItem.getId());
                    detailItem.setTime(new Date());
                    detailItem.setValue(value);
                    GreenDaoManager.getInstance().getSession().getDetailItemDao().insert(detailItem);
                    currentItem.setCount(currentItem.getCount() + 1);
                    currentItem.setKeepTime(currentItem.getKeepTime() + 1);
                    double tempValue = currentItem.getTotal() + value / 3600 + totalValue;
                    currentItem.setTotal(tempValue);
                    GreenDaoManager.getInstance().getSession().getHistoryItemDao().update(currentItem);

                    // The cumulative total grows by the reading share only, not the offline dose,
                    // and is saved to UserSettings on every reading.
                    pastTotal += value / 3600.0;
                    UserSettings.getInstance().setNewTotalValue(pastTotal);
                    // Below 1000 μSv the value is shown in μSv, otherwise in mSv, so 1500 μSv
                    // displays as "1.50 mSv".
                    if (pastTotal < 1000) {
                        totalTv.setText(String.format(Locale.CHINA, "%.2f %s", pastTotal, "μSv"));
                    } else {
                        double preValue = pastTotal/1000;
                        totalTv.setText(String.format(Locale.CHINA, "%.2f %s", preValue, "mSv"));
                    }
                    topTv.setText(String.format(Locale.CHINA, "%.2f %s", maxValue, "μSv/h"));
                    eleTv.setText(String.format(Locale.CHINA, "%d %%", eleValue));

                    // avg is the session dose total divided by the number of readings, so 0.003
                    // μSv over two readings gives 0.0015; it is broadcast with the maximum to the
                    // camera screen.
                    if (showCamera) {
                        double avg = currentItem.getTotal() / currentItem.getCount();

                        Intent intent = new Intent();
                        intent.setAction("CameraBroadcast");
                        intent.putExtra("avg", avg);
                        intent.putExtra("max", maxValue);

                        sendBroadcast(intent);

                    }
                }
                // While the special screen is open, each reading is broadcast with connect true,
                // the reading and the battery value; a disconnect sends connect false from the
                // connection listener.
                if (showSpecial) {
                    Intent intent = new Intent();
                    intent.setAction("SpecialBroadcast");
                    intent.putExtra("connect", true);
                    intent.putExtra("value", value);
                    intent.putExtra("ele", eleValue);

                    sendBroadcast(intent);

                }
            }
        });
    }

    /**
     * Ensures the device total is requested only after the first threshold reply.
     */
    private boolean firstGetThr = true;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler();
    /**
     * When run, it turns sound mode on with the stored threshold and then removes any further
     * pending posts of itself from handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            UserSettings.getInstance().setNewValue(true, UserSettings.getInstance().getThresholdValue());
            handler.removeCallbacks(runnable);
        }
    };
    /**
     * Pending offline-total message, held while an alarm dialog is showing and shown by
     * dealRecvData once myDialog is null.
     */
    private boolean showTotal = false;
    private String totalStr = null;
    /**
     * Latch set when the user acknowledges an alarm; it suppresses new alarms until a reading
     * falls below the threshold.
     */
    private boolean check = false;
    /**
     * The alarm dialog while it is showing, null otherwise; the offline-total dialog waits on it.
     */
    private Dialog myDialog = null;
    /**
     * Active only in sound mode. With threshold 2.5, a reading of 3.0 raises the sound and a
     * dialog; after the user acknowledges, 3.1 stays silent, 2.0 clears the latch, and 2.6 alarms
     * again. The isPlaying check keeps repeated high readings from stacking dialogs while the
     * sound plays.
     */
    private void dealValueSound(float value) {
        if (UserSettings.getInstance().isPlaySoundMode()) {
            if (UserSettings.getInstance().getThresholdValue() > value && check == true) {
                check = false;
            }
            if (UserSettings.getInstance().getThresholdValue() <= value && !MySoundPool.getInstance().isPlaying() && check == false) {
                MySoundPool.getInstance().putSound(this);
                MySoundPool.getInstance().playSound();
                Log.i("Main", "Show Dialog");
                String str = String.format(Locale.CHINA, "设备于%s检测到剂量超过%.2f报警", format.format(new Date()), UserSettings.getInstance().getThresholdValue());
                myDialog = new AlertDialog.Builder(this).setTitle("注意")
                        .setMessage(str)
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                myDialog = null;

                                MySoundPool.getInstance().stopPlay();
                                check = true;
                            }
                        }).show();
            }
        }
    }

    /**
     * While a session runs the subtitle reads "断开", so this branch is skipped and the connection
     * listener keeps watching across pauses while other screens are in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        manager.stopListen();
        if(BluetoothUtil.getMac() != null) {
            if (getSubTitle().getText().equals("设备")) {
                BluetoothUtil.getClient().unregisterConnectStatusListener(BluetoothUtil.getMac(),
                        mConnectStatusListener);
            }
        }
    }

    /**
     * Assembles a little-endian int, index 0 lowest, and reinterprets its bits as an IEEE float:
     * {00, 00, 20, 41} gives 0x41200000, which is 10.0. The masks keep the sign extension of bytes
     * 0 to 2 out of the higher bytes, and the int cast drops everything above bit 31.
     */
    private float byteToFloat(byte[] bytes) {
        long i = 0;
        i = i | (((long)bytes[0]) & 0xFF);
        i = i | (((long)bytes[1])<<8 & 0xFFFF);
        i = i | (((long)bytes[2])<<16 & 0xFFFFFF);
        i = i | (((long)bytes[3])<<24);

        return Float.intBitsToFloat((int) i);
    }

    private byte[] rec = new byte[16];
    /**
     * Scratch buffers overwritten by every reading and reply frame, shared by onNotify and
     * dealRecvData.
     */
    private byte[] floatBytes1 = new byte[4];
    private byte[] floatBytes2 = new byte[4];
    private byte[] floatBytes3 = new byte[4];
    private int recSize = 0;


    /**
     * Registered in onResume when a session starts; it reacts only to status changes, recording
     * whether the device is connected.
     */
    private BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            mConnected = (status == STATUS_CONNECTED);

            // Any status other than connected ends the session: the UI is reset, the socket
            // closed, the timer stopped, the session total saved and this listener released.
            if (!mConnected) {
                BluetoothUtil.getClient().unregisterConnectStatusListener(mac, this);
                getSubTitle().setText("设备");
                BluetoothUtil.setMac(null);
                if (alarm) {
                    alarm = false;
                    alarmImage.setVisibility(View.INVISIBLE);
                    alarmImage.clearAnimation();
                }
                RecordWebSocket.getChartWebSocket().closeWebSocket();
                // Stops this session's elapsed-time task; maxValue is reset here as well, unlike
                // in the other end paths.
                timer.cancel();

                value = 0;
                maxValue = 0;
                board.setReferValue(0);
                totalTv.setText("0.00 μSv");
                timeTv.setText("00:00:00");
                topTv.setText("0.00 μSv/h");
                eleTv.setText("0 %");
                stateTv.setText("设备尚未连接");

                // Rebuilds the session total from its stored readings, as the other end paths do,
                // and then recomputes pastTotal from all stored sessions.
                currentItem = GreenDaoManager.getInstance().getSession().getHistoryItemDao().load(currentItem.getId());
                double tempTotal = 0.0;
                for (DetailItem detailItem : currentItem.getDetailItemList()) {
                    tempTotal += detailItem.getValue() / (3600.0);
                }
                currentItem.setTotal(tempTotal);
                GreenDaoManager.getInstance().getSession().getHistoryItemDao().update(currentItem);

                start = false;
                List<HistoryItem> list = GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll();
                pastTotal = 0;
                for (HistoryItem item : list) {
                    pastTotal += item.getTotal();
                }
                // Tells the special screen the device is gone so it can show the disconnected
                // state.
                if (showSpecial) {
                    Intent intent = new Intent();
                    intent.setAction("SpecialBroadcast");
                    intent.putExtra("connect", false);

                    sendBroadcast(intent);
                }
            }
        }
    };


    /**
     * Compresses at JPEG quality 100. Above 32768 bytes, both sides are scaled by the square root
     * of 32768 over the size, which scales the pixel count by that ratio: 65536 bytes gives a
     * factor of about 0.707, so 150×150 becomes about 106×106. Each following pass shrinks by 0.9
     * until the output fits.
     */
    public static byte[] WeChatBitmapToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);

        if (output.toByteArray().length > 32768 ) {
            Matrix matrix = new Matrix();
            float sqrt = (float)Math.sqrt(32768.0f/output.toByteArray().length);
            matrix.setScale(sqrt, sqrt);
            Bitmap bitmap = Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            while (output.toByteArray().length > 32768 ) {
                matrix.setScale(0.9f, 0.9f);
                bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                output.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            }
        }

        return output.toByteArray();
    }
    /**
     * Decodes at full size, with inSampleSize 1, into RGB_565, two bytes per pixel.
     */
    public Bitmap getBitmap(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(url, options);
    }

    /**
     * Appends the current milliseconds to the type, so "img" at 12345 ms gives "img12345"; a null
     * type yields just the number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The 150×150 thumbnail is made before the source bitmap is recycled, because scaling needs
     * its pixels; the request goes to the timeline scene through MyApplication.api.
     */
    private void shareWXTimeLine(Bitmap bitmap) {
        WXImageObject imageObject = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        msg.title = "标题";
        msg.description = "这是一张图片，来自示例智能辐射检测仪";

        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        bitmap.recycle();
        msg.thumbData = WeChatBitmapToByteArray(thumb, true);
        Log.i("MainView", "thumbDataSize: " + msg.thumbData.length);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        MyApplication.api.sendReq(req);
    }


    /**
     * Holds a screenshot path while storage permission is requested, for use by request code 101.
     */
    private String shareImagePath;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Runs on the main thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        // Clearing deletes every stored session and starts a new one at once, so later readings
        // still attach to an existing row. The running timer reads startTime, so its clock counts
        // from the clear, and it stays the one that the session's end cancels.
        if (event.message.equals("TotalValueClearSuccess")) {
            // Marking success before removing the callbacks keeps the pending watchdog from
            // reporting a failure.
            clearSuccess = true;
            if (clearHandler != null) {
                clearHandler.removeCallbacksAndMessages(null);
            }
            GreenDaoManager.getInstance().getSession().getHistoryItemDao().deleteAll();
            pastTotal = 0;
            maxValue = 0;
            startTime = new Date();

            currentItem = new HistoryItem();
            currentItem.setStartTime(startTime);
            currentItem.setCount(0);
            currentItem.setKeepTime(0);
            currentItem.setTotal(0.0);
            currentItem.setId(GreenDaoManager.getInstance().getSession().getHistoryItemDao().insert(currentItem));

            Toast.makeText(this, "累计清除成功", Toast.LENGTH_SHORT).show();
            UserSettings.getInstance().setNewValue(new Date());
            UserSettings.getInstance().setNewEndValue(new Date());
            // Sent for other subscribers once the local history has been wiped.
            EventBus.getDefault().post(MessageEvent.getInstance("TotalValueClearSuccessSetting"));
        }
        // The device-reported total replaces pastTotal and is stored, and later readings add to
        // it.
        if (event.message.equals("GetTotalValue")) {
            pastTotal = event.data;
            UserSettings.getInstance().setNewTotalValue(event.data);
            totalTv.setText(String.format(Locale.CHINA, "%.2f %s", pastTotal, "μSv"));
            UserSettings.getInstance().setNewEndValue(new Date());
        }

    }

    /**
     * Every case falls through to the superclass call, so handled items still return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_settings:
                intent.setClass(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_history:
                intent.setClass(MainActivity.this, HistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_attention:
                intent.setClass(MainActivity.this, AttentionActivity.class);
                startActivity(intent);
                break;
            // Arms a 2000 ms watchdog before sending the clear command. An acknowledgement frame
            // with second byte 19 and byte 3 equal to 85 arrives as TotalValueClearSuccess and
            // cancels it; without one, a failure toast appears after 2 s.
            case R.id.menu_clear:
                if (BluetoothUtil.getMac() != null) {
                    clearSuccess = false;
                    clearHandler = new Handler();
                    clearHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!clearSuccess) {
                                showError("清除指令下发失败");
                            }
                        }
                    }, 2000);
                    BluetoothUtil.clearTotalValue();
                } else {
                    Toast.makeText(this, "设备尚未连接", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_quit:
                appExit();
                break;
            case R.id.menu_web:
                intent.setClass(MainActivity.this, WebActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread.
     */
    private void showError(final String str) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,
                        str, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Two back presses within 2000 ms exit the app. Returning true consumes the key, so a single
     * press does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsExit) {
                appExit();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                mIsExit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsExit = false;
                    }
                }, 2000);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private Timer timer;

    /**
     * Unregisters from EventBus, and if a session is running closes it like the subtitle click
     * does: resets the views, rebuilds the session total from its readings, stops the timer,
     * disconnects and rebuilds pastTotal, before MyApplication.appExit.
     */
    private void appExit() {
        EventBus.getDefault().unregister(this);
        if (start) {
            if(alarm) {
                alarm = false;
                alarmImage.setVisibility(View.INVISIBLE);
                alarmImage.clearAnimation();
            }
            value = 0;
            board.setReferValue(0);
            totalTv.setText("0.00 μSv");
            timeTv.setText("00:00:00");
            topTv.setText("0.00 μSv/h");
            eleTv.setText("0 %");
            stateTv.setText("设备尚未连接");

            currentItem = GreenDaoManager.getInstance().getSession().getHistoryItemDao().load(currentItem.getId());
            double tempTotal = 0.0;
            for (DetailItem item : currentItem.getDetailItemList()) {
                tempTotal += item.getValue() / (3600.0);
            }
            currentItem.setTotal(tempTotal);
            GreenDaoManager.getInstance().getSession().getHistoryItemDao().update(currentItem);
            timer.cancel();

            start = false;
            BluetoothUtil.getClient().disconnect(BluetoothUtil.getMac());
            BluetoothUtil.setMac(null);
            getSubTitle().setText("设备");

            List<HistoryItem> list = GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll();
            pastTotal = 0;
            for (HistoryItem item : list) {
                pastTotal += item.getTotal();
            }
        }
        MyApplication.appExit();
    }

    /**
     * Unregisters again, covering exits that did not pass through appExit, and releases the
     * location client if one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    /**
     * Set when SpecialActivity is opened. While true, readings and disconnects are broadcast, and
     * the next onResume consumes it and returns early.
     */
    private boolean showSpecial = false;
    @OnClick({R.id.start_stop_btn})
    public void onViewClicked() {
        if (BluetoothUtil.getMac() == null) {
            Toast.makeText(this, "设备尚未连接", Toast.LENGTH_SHORT).show();
        } else {

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SpecialActivity.class);
            startActivity(intent);
            showSpecial = true;
        }
    }

    /**
     * Both WeChat callbacks only log.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        Log.i("Main", "req");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("Main", "resp");
    }

    /**
     * Set when the map or camera screen is launched and cleared on the next onResume; dealRecvData
     * reads them to forward each reading.
     */
    private boolean showLocal = false;
    private boolean showCamera = false;

    /**
     * Without the needed permission, each button raises a request, and onRequestPermissionsResult
     * performs the same launch after a grant.
     */
    @OnClick({R.id.camera_btn, R.id.local_btn})
    public void onViewClicked(View view) {

        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.local_btn:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2234);
                } else {
                    Log.i("Main", "Location");
                    intent.setClass(MainActivity.this, MapActivity.class);
                    startActivity(intent);
                    showLocal = true;
                }
                break;
            case R.id.camera_btn:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 2233);
                } else {
                    Log.i("Main", "Camera");
                    intent.setClass(MainActivity.this, CameraActivity.class);
                    intent.putExtra("location", locationStr);
                    startActivityForResult(intent, 1024);
                    showCamera = true;
                }
                break;
        }
    }

    /**
     * The camera screen is started with request code 1024, and result code 1025 carries a file
     * path under "data"; the photo is shrunk to a third on each side, so 1080×1920 becomes
     * 360×640, and then shared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1024) {
            if (resultCode == 1025) {
                String filePath = data.getStringExtra("data");
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                shareWXTimeLine(scaleBitmap(bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3));
            }
        }
    }

    /**
     * Returns null for a null input. The two scale factors are computed separately, so the aspect
     * ratio can change; the result is built without filtering, and the source is recycled unless
     * it already was.
     */
    private Bitmap scaleBitmap(Bitmap map, int width, int height)
    {
        if (map == null) {
            return null;
        }
        int oldHeight = map.getHeight();
        int oldWidth = map.getWidth();
        //计算缩放比例
        float scaleWidth = ((float) width) / oldWidth;
        float scaleHeight = ((float) height) / oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(map, 0,0,oldWidth,oldHeight,
                matrix, false);
        if (!map.isRecycled()) {
            map.recycle();
        }
        return newBitmap;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean isShowBacking() {
        return false;
    }
}
