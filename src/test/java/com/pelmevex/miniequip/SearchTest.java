/*
 * Covers the scan-and-connect screen. The search helper launches the app, turns Bluetooth on, has
 * each given detector advertise and then opens SearchActivity. Tapping a row connects to that
 * detector, and a Kind.PASSWORD detector first receives a fixed sequence of writes. A Kind.OTHER
 * device fails to connect. Other tests check that Bluetooth state changes reach the screen only
 * while it is alive, that a row kept from before a state change does nothing, and that a scan with
 * no results ends with a toast after ten seconds.
 */
package com.pelmevex.miniequip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelmevex.miniequip.activity.SearchActivity;
import com.pelmevex.miniequip.utils.BluetoothUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final AppRun run = new AppRun();

    /**
     * Bluetooth is on and every advertisement is out before the screen opens, so its first scan
     * can see them all.
     */
    private ActivityController<SearchActivity> search(DetectorStandIn... detectors) {
        run.launch(true);
        AppRun.bluetooth(true);
        for (DetectorStandIn detector : detectors) {
            detector.advertise(-60);
        }
        return run.openSearch();
    }

    @Test
    public void listsNamedDetectorsAndConnectsTheTappedOne() {
        DetectorStandIn first = new DetectorStandIn("AA:00:00:00:00:01", "Detector A", Kind.PLAIN);
        DetectorStandIn second = new DetectorStandIn("AA:00:00:00:00:02", "Detector B", Kind.PLAIN);
        DetectorStandIn nameless = new DetectorStandIn("AA:00:00:00:00:03", null, Kind.PLAIN);
        SearchActivity screen = search(first, second, nameless).get();
        // Three detectors advertise but only two rows appear: the detector with a null name is
        // left out.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.pulllayout)).getAdapter().getItemCount());
        // Row 1 is the second detector, so its address, not the first detector's, must become the
        // connected MAC.
        AppRun.tapRow(screen, R.id.pulllayout, 1);
        assertEquals(second.address, BluetoothUtil.getMac());
        assertEquals("连接成功", AppRun.toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordDetectorIsUnlockedBeforeTheConnectionCounts() {
        DetectorStandIn detector = new DetectorStandIn("AA:00:00:00:00:04", "Locked", Kind.PASSWORD);
        AppRun.tapRow(search(detector).get(), R.id.pulllayout, 0);
        // These three writes, in this order and with nothing else, must reach the detector.
        assertEquals(Arrays.asList("1005:0f", "1003:010203040506", "1005:0f"), detector.writes);
        assertEquals("连接成功", AppRun.toast());
        assertEquals(detector.address, BluetoothUtil.getMac());
    }

    @Test
    public void deviceWithoutTheDetectorServicesFails() {
        DetectorStandIn other = new DetectorStandIn("AA:00:00:00:00:05", "Band", Kind.OTHER);
        AppRun.tapRow(search(other).get(), R.id.pulllayout, 0);
        assertEquals("连接失败", AppRun.toast());
        assertNull(BluetoothUtil.getMac());
    }

    @Test
    public void aRowLeftFromTheLastScanCannotBeTapped() {
        SearchActivity screen = search(new DetectorStandIn("AA:00:00:00:00:06", "Detector", Kind.PLAIN)).get();
        // Grabs the bound view of row 0 before Bluetooth is cycled.
        View row = AppRun.laidOut(screen, R.id.pulllayout).findViewHolderForAdapterPosition(0).itemView;
        AppRun.bluetooth(false);
        // Switching the adapter back on, sending STATE_ON by hand and then running a single
        // main-looper task delivers the state change without running anything queued after it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Clicking the view kept from before the state change must not connect anything.
        row.performClick();
        assertNull(BluetoothUtil.getMac());
    }

    @Test
    public void aClosedSearchScreenNoLongerFollowsBluetooth() {
        run.launch(true);
        AppRun.bluetooth(true);
        run.openSearch().pause().stop().destroy();
        // The toast count is taken after the screen is destroyed; switching Bluetooth off must not
        // add a toast, unlike the open screen in the next test.
        int toasts = ShadowToast.shownToastCount();
        AppRun.bluetooth(false);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void bluetoothOffWaitsForItAndAnEmptyScanSaysSo() {
        run.launch(true);
        AppRun.bluetooth(false);
        SearchActivity screen = run.openSearch().get();
        // Opening the screen with Bluetooth off only warns; switching Bluetooth on then starts the
        // scan shown in the toolbar title.
        assertEquals("蓝牙未开启", AppRun.toast());
        AppRun.bluetooth(true);
        assertEquals("扫描蓝牙中...", screen.getToolbarTitle().getText().toString());
        // Ten seconds of idle time with nothing advertising must end the scan with the
        // empty-result toast.
        AppRun.idleFor(10_000);
        assertEquals("周边没有设备", AppRun.toast());
    }
}
