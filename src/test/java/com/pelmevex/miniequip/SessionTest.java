/*
 * Exercises a measurement session on the main screen, from connect to end. Readings update the
 * rate, battery and total views and are stored as detail items of one history entry. Malformed
 * packets are dropped, and the total switches units at 1000 μSv. The alarm plays once for each
 * crossing of the threshold. Each of the four ways to end a session saves it and resets the
 * screen, which assertEnded checks.
 */
package com.pelmevex.miniequip;

import static com.pelmevex.miniequip.AppRun.history;
import static com.pelmevex.miniequip.AppRun.readings;
import static com.pelmevex.miniequip.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.pelmevex.miniequip.activity.MainActivity;
import com.pelmevex.miniequip.entity.DetailItem;
import com.pelmevex.miniequip.entity.HistoryItem;
import com.pelmevex.miniequip.utils.BluetoothUtil;
import com.pelmevex.miniequip.utils.MySoundPool;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final AppRun run = new AppRun();

    /**
     * The stored total must equal the sum of every detail value divided by 3600; for example,
     * three readings of 1.8 give 0.0015. After that, the screen must be back in its disconnected
     * state, no MAC may be kept and the detector itself must be disconnected.
     */
    private static void assertEnded(MainActivity main, DetectorStandIn detector) {
        HistoryItem item = history().get(0);
        double total = 0;
        for (DetailItem detail : item.getDetailItemList()) {
            total += detail.getValue() / 3600.0;
        }
        assertEquals(total, item.getTotal(), 1e-9);
        assertEquals("设备", main.getSubTitle().getText().toString());
        assertEquals("0.00 μSv", text(main, R.id.total_tv));
        assertEquals("00:00:00", text(main, R.id.time_tv));
        assertEquals("设备尚未连接", text(main, R.id.state_tv));
        assertNull(BluetoothUtil.getMac());
        assertFalse(detector.isConnected());
    }

    @Test
    public void sessionShowsAndStoresTheReadings() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a zone away from UTC, the elapsed-time check would fail if the timer text picked up
        // the zone offset. The zone is restored before the assertions so that a failing assertion
        // leaves the default in place for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        MainActivity main = run.main.get();
        assertEquals("断开", main.getSubTitle().getText().toString());
        assertEquals("测量进行中", text(main, R.id.state_tv));
        readings(detector, 0.36f, 1.80f, 0.50f);
        // The rate view shows the highest reading, 1.80, not the last one, 0.50; the total, (0.36
        // + 1.80 + 0.50) / 3600 ≈ 0.0007, still shows as 0.00.
        assertEquals("1.80 μSv/h", text(main, R.id.top_tv));
        assertEquals("80 %", text(main, R.id.ele_tv));
        assertEquals("0.00 μSv", text(main, R.id.total_tv));
        // The session clock needs real time to pass, so the check accepts anything from 1 to 3
        // seconds.
        Thread.sleep(1200);
        AppRun.idle();
        TimeZone.setDefault(zone);
        assertTrue(text(main, R.id.time_tv), text(main, R.id.time_tv).matches("00:00:0[1-3]"));
        assertEquals(1, history().size());
        assertEquals(3, history().get(0).getDetailItemList().size());
    }

    @Test
    public void aDestroyedMainScreenTakesNoMoreEvents() {
        MainActivity main = run.launch(true);
        run.main.pause().stop().destroy();
        // Destroying the screen must unregister it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(main));
    }

    @Test
    public void packetsAreParsedByTypeLengthAndTotal() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        // Neither packet, one 16 bytes long and one 15, may add a detail item; only the
        // well-formed reading below does.
        detector.notifyApp(new byte[]{(byte) 0xCC, 24, 0x3F, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        detector.notifyApp(new byte[]{(byte) 0xCC, 23, 0x3F, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        AppRun.idle();
        assertEquals(0, history().get(0).getDetailItemList().size());
        detector.sendReading(0.25f, 55, 0.5f);
        AppRun.idle();
        // The third argument of sendReading shows up in the latest dialog as a two-decimal value,
        // and the second argument becomes the battery percentage.
        assertEquals("设备离线时累计的剂量值为 0.50  μSv", latestMessage());
        assertEquals(1, history().get(0).getDetailItemList().size());
        assertEquals("55 %", text(run.main.get(), R.id.ele_tv));
    }

    private static String latestMessage() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void totalSwitchesToMilliSievertFrom1000() {
        DetectorStandIn detector = new DetectorStandIn("C4:7F:51:00:00:09", "RadDetector", Kind.PLAIN);
        // 999.9995 rounds to 1000.00 at two decimals but stays below 1000, so μSv is kept. One
        // reading of 3.6 adds 3.6 / 3600 = 0.001, which passes 1000 and switches the display to
        // 1.00 mSv.
        detector.total = 999.9995f;
        run.launch(true);
        run.connect(detector);
        assertEquals("1000.00 μSv", text(run.main.get(), R.id.total_tv));
        readings(detector, 3.6f);
        assertEquals("1.00 mSv", text(run.main.get(), R.id.total_tv));
    }

    @Test
    public void alarmSoundsOnceUntilAReadingFallsBelowTheThreshold() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        // 1.80 crosses the threshold and starts both the sound and the dialog; dismissing the
        // dialog with its negative button stops the sound.
        readings(detector, 0.36f, 1.80f);
        assertTrue(MySoundPool.getInstance().isPlaying());
        AlertDialog alarm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("注意", ((android.widget.TextView) alarm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        alarm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertFalse(MySoundPool.getInstance().isPlaying());
        // Another high reading with no low one in between must stay silent. The 0.5 re-arms the
        // alarm, so the next 2.0 sounds again.
        readings(detector, 2.0f);
        assertFalse(MySoundPool.getInstance().isPlaying());
        readings(detector, 0.5f, 2.0f);
        assertTrue(MySoundPool.getInstance().isPlaying());
    }

    @Test
    public void disconnectFromTheSubtitleEndsTheSession() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        readings(detector, 1.8f, 1.8f, 1.8f);
        // The subtitle click ends the session, and 3 × 1.8 / 3600 = 0.0015 μSv must be stored.
        run.main.get().getSubTitle().performClick();
        AppRun.idle();
        assertEnded(run.main.get(), detector);
        assertEquals(0.0015, history().get(0).getTotal(), 1e-6);
    }

    @Test
    public void theDevicesOwnDisconnectEndsTheSession() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        readings(detector, 0.36f, 0.72f);
        // The detector closing the link ends the session just as the app's own controls do.
        detector.dropConnection();
        AppRun.idle();
        assertEnded(run.main.get(), detector);
    }

    @Test
    public void quitFromTheMenuSavesTheSession() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        readings(detector, 0.36f, 0.72f);
        // Besides saving, the quit item finishes the main screen.
        shadowOf(run.main.get()).clickMenuItem(R.id.menu_quit);
        AppRun.idle();
        assertEnded(run.main.get(), detector);
        assertTrue(run.main.get().isFinishing());
    }

    @Test
    public void secondBackPressWithinTwoSecondsSavesAndExits() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        readings(detector, 0.5f);
        MainActivity main = run.main.get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", AppRun.toast());
        // 2.1 seconds pass, so the next press only opens a new two-second window instead of
        // exiting; the press after it falls inside that window and saves and finishes.
        AppRun.idleFor(2100);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
        assertEnded(main, detector);
        assertTrue(main.isFinishing());
    }
}
