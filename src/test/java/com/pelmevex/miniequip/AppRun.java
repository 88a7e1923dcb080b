package com.pelmevex.miniequip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pelmevex.miniequip.activity.MainActivity;
import com.pelmevex.miniequip.activity.SearchActivity;
import com.pelmevex.miniequip.entity.HistoryItem;
import com.pelmevex.miniequip.entity.UserSettings;
import com.pelmevex.miniequip.utils.GreenDaoManager;
import com.pelmevex.miniequip.utils.MySoundPool;
import com.pelmevex.miniequip.utils.RecordWebSocket;

import org.greenrobot.eventbus.EventBus;
import butterknife.internal.DebouncingOnClickListener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;

/** Runs the app as a user would: launcher start, taps, the stand-in detector. */
public class AppRun {
    public ActivityController<MainActivity> main;

    /** Static state of the app's singletons lives as long as the JVM, not one Android process. */
    public AppRun() {
        ReflectionHelpers.setStaticField(UserSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(RecordWebSocket.class, "instance", null);
        ReflectionHelpers.setStaticField(MySoundPool.class, "instance", null);
        MainActivity.currentLocation = null;
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /** Starts the launcher activity the way Android does; the privacy flag is set unless asked. */
    public MainActivity launch(boolean privacyAgreed) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).create();
        if (privacyAgreed) {
            main.get().getPreferences(0).edit().putBoolean(MyApplication.version, true).commit();
        }
        main.start().postCreate(null).resume().visible();
        idle();
        return main.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the activity asked to start one of the given type (taking its started intents). */
    public static boolean started(Activity from, Class<?> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the activity the given one asked for, created and resumed. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Opens the search screen from the subtitle, lets the scan run and taps the device's row. */
    public ActivityController<SearchActivity> openSearch() {
        main.get().getSubTitle().performClick();
        main.pause();
        return next(main.get(), SearchActivity.class);
    }

    /** The activity's list, laid out so that its rows exist. */
    public static RecyclerView laidOut(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    public static void tapRow(Activity activity, int listId, int position) {
        laidOut(activity, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Connects the detector through the search screen and comes back to the main screen. */
    public void connect(DetectorStandIn detector) {
        bluetooth(true);
        detector.advertise(-60);
        ActivityController<SearchActivity> search = openSearch();
        tapRow(search.get(), R.id.pulllayout, 0);
        idle();
        main.resume();
        idle();
    }

    /** Launches with the privacy flag set, sound alarm on and threshold 1.0, then connects a detector. */
    public DetectorStandIn connected(Kind kind) {
        launch(true);
        main.get().getPreferences(0).edit().putBoolean("isPlaySoundMode", true).putFloat("thresholdValue", 1.0f).commit();
        DetectorStandIn detector = new DetectorStandIn("C4:7F:51:00:00:0" + kind.ordinal(), "RadDetector", kind);
        connect(detector);
        return detector;
    }

    /** Sends readings at battery 80 and lets the app handle each. */
    public static void readings(DetectorStandIn detector, float... values) {
        for (float value : values) {
            detector.sendReading(value, 80, 0);
            idle();
        }
    }

    public static List<HistoryItem> history() {
        return GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll();
    }

    /** Idles the main looper until the condition holds, for up to 5 s of real time. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** A place as AMap's client reports it. */
    public static AMapLocation place() {
        AMapLocation place = new AMapLocation("gps");
        place.setCountry("中国");
        place.setProvince("浙江省");
        place.setCity("杭州市");
        place.setDistrict("西湖区");
        place.setStreet("文三路");
        place.setNumber("90号");
        place.setLatitude(30.2741);
        place.setLongitude(120.1551);
        return place;
    }

    /** Answers the activity's open permission request as the system does after the user's choice. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
    }

    /** Draws the activities' windows, the first at the bottom, to a PNG. */
    public static void screenshot(String file, Activity... windows) throws Exception {
        View bottom = windows[0].getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        for (Activity window : windows) {
            window.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
        }
        new File(file).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
