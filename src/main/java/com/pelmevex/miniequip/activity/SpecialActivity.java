/*
 * Runs a timed radiation-dose measurement session driven by device data broadcasts. Tapping the
 * start/stop button toggles the session. On start it resets the counters, starts a one-second
 * clock and records session metadata. While running, each "SpecialBroadcast" intent carrying a
 * reading updates the gauge, the peak rate and the accumulated dose, and appends a detail record.
 * Stopping, or destroying the activity mid-session, attaches those records to the payload and
 * posts it as JSON, with the start flag gating both accumulation and upload.
 */
package com.pelmevex.miniequip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.custom.SpecialInstrumentBoard;
import com.pelmevex.miniequip.entity.UserSettings;
import com.pelmevex.miniequip.utils.BluetoothUtil;
import com.pelmevex.miniequip.utils.HttpUtil;
import com.pelmevex.miniequip.utils.MyToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class SpecialActivity extends BaseActivity {
    @BindView(R.id.time_tv)
    TextView timeTv;
    @BindView(R.id.total_tv)
    TextView totalTv;
    @BindView(R.id.start_stop_btn)
    Button startStopBtn;
    @BindView(R.id.board)
    SpecialInstrumentBoard board;
    @BindView(R.id.top_tv)
    TextView topTv;
    @BindView(R.id.ele_tv)
    TextView eleTv;
    @BindView(R.id.state_tv)
    TextView stateTv;
    /**
     * The filter and receiver are created and registered in onCreate and unregistered in
     * onDestroy, so each registration is paired with one removal.
     */
    IntentFilter iFilter;
    BroadcastReceiver bReceiver;

    /**
     * True only between a start tap and the next stop tap or destruction; showValue accumulates
     * and onDestroy uploads only while it is set.
     */
    private boolean start = false;
    /**
     * Set on each start; the clock task subtracts it from the current time every second.
     */
    private Date startTime;
    private Timer timer;

    /**
     * Peak rate in μSv/h and accumulated dose in μSv for the current session, both reset to zero
     * on start.
     */
    private float maxValue = 0;
    private float totalValue = 0;
    /**
     * format renders the elapsed clock, while timeFormat stamps the session start and each
     * reading.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * Upload payload: "init" holds session metadata written on start, "data" the detail list
     * attached on stop; the same map is reused, so each start overwrites the previous "init".
     */
    private Map<String, Object> sendData = new HashMap<>();
    /**
     * One map per reading received while running; cleared on each start, so a payload carries only
     * the current session.
     */
    private List<Map<String, Object>> detailData = new ArrayList<>();
    @Override
    protected int getLayoutId() {
        return R.layout.activity_special;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        getToolbarTitle().setText("专项检测");
        iFilter = new IntentFilter();
        iFilter.addAction("SpecialBroadcast");
        bReceiver = new myBroadCast();
        registerReceiver(bReceiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bReceiver);
        // A session still running when the activity is destroyed is uploaded here so its readings
        // are not dropped.
        if (start) {
            sendData.put("data", detailData);
            uploadData();
        }
        start = false;
        // The timer is null until the first start, hence the check.
        if (timer != null)timer.cancel();
    }

    @OnClick(R.id.start_stop_btn)
    public void onViewClicked() {
        // The button label itself is the toggle state: "开始" means idle, and any other label means
        // a session is running.
        if (startStopBtn.getText().toString().equals("开始")){
            startStopBtn.setText("停止");
            start = true;
            startTime = new Date();
            maxValue = 0;
            totalValue = 0;
            totalTv.setText("0.00 μSv");
            timeTv.setText("00:00:00");
            topTv.setText("0.00 μSv/h");
            eleTv.setText("0 %");
            stateTv.setText("检测中");
            timer = new Timer();
            // Fires immediately and then every 1000 ms on the Timer's own background thread, so
            // the label update is posted to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date currentTime = new Date();
                            long value = currentTime.getTime()-startTime.getTime();
                            // offset for the default time zone used by the formatter
                            value -= TimeZone.getDefault().getOffset(value);
                            // Example: after 65 s, value is 65000 minus the zone offset, and
                            // formatting that instant in the same zone yields "00:01:05".
                            Date date = new Date(value);
                            timeTv.setText(format.format(date));
                        }
                    });
                }
            }, 0, 1000);

            Map<String, Object> initData = new HashMap<>();
            // Location fields are added only when a fix is available; otherwise the init record
            // carries no position.
            if (MainActivity.currentLocation != null) {
                AMapLocation location = MainActivity.currentLocation;
                initData.put("country", location.getCountry());
                initData.put("province", location.getProvince());
                initData.put("city", location.getCity());
                String detail = location.getDistrict() + " " + location.getStreet();
                initData.put("localDes", detail);
                initData.put("longitude", location.getLongitude());
                initData.put("latitude", location.getLatitude());
            }
            initData.put("startTime", timeFormat.format(startTime));
            initData.put("thresholdValue", UserSettings.getInstance().getThresholdValue());
            // Always 0 here; the running dose lives only in totalValue and the displayed text.
            initData.put("totalDose", 0);
            initData.put("equipAddress", BluetoothUtil.getMac());
            sendData.put("init", initData);
            detailData.clear();
        } else {
            startStopBtn.setText("开始");
            stateTv.setText("点击开始进行检测");
            start = false;
            // Reached only after a start tap has created the timer, since the label changes only
            // there.
            timer.cancel();
            sendData.put("data", detailData);
            uploadData();
        }
    }

    public class myBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                // A missing "connect" extra defaults to true, so any broadcast without it is
                // treated as a reading; value and battery level default to 0.
                boolean connect = intent.getBooleanExtra("connect",true);
                if (connect) {
                    showValue(intent.getFloatExtra("value", 0f),
                            intent.getIntExtra("ele", 0));
                } else {
                    // A disconnect notice closes the activity, which runs onDestroy and uploads
                    // any session in progress.
                    MyToast.showToastShort("设备断开连接");
                    finish();
                }
            }
        }
    }
    private void showValue(float value, int ele) {
        // The gauge and battery label update on every reading, even when no session is running.
        board.setReferValue(value);
        eleTv.setText(String.format(Locale.CHINA, "%d %%", ele));
        if (start) {
            if (maxValue < value)maxValue = value;
            // Each reading counts as one second at the given rate: 7.2 μSv/h adds 7.2/3600 = 0.002
            // μSv.
            totalValue += value/3600;
            topTv.setText(String.format(Locale.CHINA,"%.2f μSv/h", maxValue));
            // Totals of 1000 μSv or more switch to mSv, so 1500 shows as "1.50 mSv".
            if (totalValue < 1000) {
                totalTv.setText(String.format(Locale.CHINA, "%.2f μSv", totalValue));
            } else {
                totalTv.setText(String.format(Locale.CHINA, "%.2f mSv", totalValue / 1000));
            }
            Map<String, Object> detail = new HashMap<>();
            detail.put("electricQuantity", ele);
            detail.put("value", value);
            detail.put("timeStamp", timeFormat.format(new Date()));
            detail.put("equipAddress", BluetoothUtil.getMac());
            // Position is attached to a reading only when a fix exists.
            if (MainActivity.currentLocation != null) {
                AMapLocation location = MainActivity.currentLocation;
                detail.put("longitude", location.getLongitude());
                detail.put("latitude", location.getLatitude());
            }
            detailData.add(detail);
        }
    }
    private void uploadData() {
        // Serializes the whole payload with Gson and hands the JSON string to HttpUtil.post.
        Gson gson = new Gson();
        HttpUtil.post("http://203.0.113.10/api/api/record/uploadSpecial", gson.toJson(sendData));
    }
}
