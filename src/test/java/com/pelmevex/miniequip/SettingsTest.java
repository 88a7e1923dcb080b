/*
 * Covers the settings screen reached from the main menu. It sends the threshold and the time to
 * the connected detector, reads the threshold and running total back, and clears the total either
 * from settings or from the main menu. It also checks the input limits on the threshold field and
 * that every button needs a connected device and a reply within two seconds. The click helper
 * idles the main looper after each press, so replies and toasts are in place before the
 * assertions.
 */
package com.pelmevex.miniequip;

import static com.pelmevex.miniequip.AppRun.history;
import static com.pelmevex.miniequip.AppRun.idle;
import static com.pelmevex.miniequip.AppRun.text;
import static com.pelmevex.miniequip.AppRun.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelmevex.miniequip.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Not final, because the first test swaps in a new run to check what survives a restart.
     */
    private AppRun run = new AppRun();

    /**
     * Opens settings through the main menu and returns the activity that the click started.
     */
    private SettingsActivity settings() {
        shadowOf(run.main.get()).clickMenuItem(R.id.menu_settings);
        return AppRun.next(run.main.get(), SettingsActivity.class).get();
    }

    private static void click(SettingsActivity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Neither clicks nor idles; only the field's own handling of the new text applies, and the
     * decimal-limit test checks exactly that.
     */
    private static void type(SettingsActivity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    @Test
    public void thresholdAndTimeAreSentAndTheThresholdIsKept() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        SettingsActivity screen = settings();
        type(screen, R.id.threshold_value, "1.5");
        click(screen, R.id.thr_send_btn);
        assertEquals("阈值修改成功", toast());
        // The exact threshold write must be among the detector's writes; the success toast alone
        // is not enough.
        assertTrue(detector.writes.contains("ffe9:cc14043fc00000"));
        type(screen, R.id.time_value, "20");
        click(screen, R.id.time_send_btn);
        assertEquals("时间修改成功", toast());
        assertEquals(20f, detector.time, 0);

        // A new run loads everything again, and the field must come back holding the 1.5 that was
        // sent.
        run = new AppRun();
        run.launch(true);
        assertEquals("1.5", text(settings(), R.id.threshold_value));
    }

    @Test
    public void thresholdAndTotalAreReadFromTheDevice() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        detector.threshold = 2.5f;
        detector.total = 1.23456f;
        SettingsActivity screen = settings();
        click(screen, R.id.thr_update_btn);
        // The field must show the detector's 2.5, and the read request must appear among its
        // writes.
        assertEquals("2.5", text(screen, R.id.threshold_value));
        assertTrue(detector.writes.contains("ffe9:cc1100"));
        click(screen, R.id.total_update_btn);
        // The total is shown to three decimals, so 1.23456 becomes 1.235.
        assertEquals("1.235", text(screen, R.id.total_value));
        assertFalse(text(screen, R.id.total_end_time).isEmpty());
    }

    @Test
    public void totalIsClearedFromSettingsAndFromTheMainMenu() throws InterruptedException {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        AppRun.readings(detector, 0.5f);
        SettingsActivity screen = settings();
        String before = text(screen, R.id.total_start_time);
        // More than a second passes so that the start time shown after clearing can differ from
        // the one read before.
        Thread.sleep(1100);
        click(screen, R.id.total_clear_btn);
        assertEquals("0.0", text(screen, R.id.total_value));
        assertNotEquals(before, text(screen, R.id.total_start_time));
        screen.finish();
        shadowOf(run.main.get()).clickMenuItem(R.id.menu_clear);
        idle();
        assertEquals("累计清除成功", toast());
        // The menu clear keeps the single history entry but empties its details, dropping the 0.5
        // reading.
        assertEquals(1, history().size());
        assertEquals(0, history().get(0).getDetailItemList().size());
    }

    @Test
    public void clearingDuringASessionRestartsTheClockThatTheEndStops() throws InterruptedException {
        run.connected(Kind.PLAIN);
        // Clearing mid-session restarts the clock, which must keep running: 1.2 s of real time
        // later it must read between 1 and 3 seconds.
        shadowOf(run.main.get()).clickMenuItem(R.id.menu_clear);
        Thread.sleep(1200);
        idle();
        assertTrue(text(run.main.get(), R.id.time_tv).matches("00:00:0[1-3]"));
        run.main.get().getSubTitle().performClick();
        Thread.sleep(1200);
        idle();
        // Once the subtitle has ended the session, more real time passes and the clock must stay
        // at zero.
        assertEquals("00:00:00", text(run.main.get(), R.id.time_tv));
    }

    @Test
    public void anEmptyFieldIsNotSent() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        SettingsActivity screen = settings();
        int writes = detector.writes.size();
        // An empty threshold and an empty time each fail with a toast, write nothing and leave
        // their buttons enabled.
        type(screen, R.id.threshold_value, "");
        click(screen, R.id.thr_send_btn);
        assertEquals("阈值下发失败", toast());
        type(screen, R.id.time_value, "");
        click(screen, R.id.time_send_btn);
        assertEquals("时间下发失败", toast());
        assertEquals(writes, detector.writes.size());
        assertTrue(screen.findViewById(R.id.thr_send_btn).isEnabled() && screen.findViewById(R.id.time_send_btn).isEnabled());
    }

    @Test
    public void thresholdFieldKeepsTwoDecimalsAndNoLeadingZero() {
        run.launch(true);
        SettingsActivity screen = settings();
        // Each pair is input and expected text: digits past two decimals are cut off, a bare point
        // gains a leading 0, and a leading 0 before a digit keeps only the 0.
        String[][] cases = {{"1.234", "1.23"}, {".", "0."}, {"05", "0"}};
        for (String[] c : cases) {
            type(screen, R.id.threshold_value, c[0]);
            assertEquals(c[1], text(screen, R.id.threshold_value));
        }
    }

    @Test
    public void buttonsNeedADeviceAndAnAnswerWithinTwoSeconds() {
        run.launch(true);
        SettingsActivity screen = settings();
        // With no device, all five buttons give the same not-connected toast.
        for (int id : new int[]{R.id.thr_send_btn, R.id.time_send_btn, R.id.thr_update_btn, R.id.total_update_btn, R.id.total_clear_btn}) {
            click(screen, id);
            assertEquals("设备尚未连接", toast());
        }
        screen.finish();
        DetectorStandIn silent = new DetectorStandIn("C4:7F:51:00:00:07", "Silent", Kind.PLAIN);
        // This detector never answers, so every request to it must time out.
        silent.answers = false;
        run.connect(silent);
        screen = settings();
        click(screen, R.id.thr_send_btn);
        // The send button stays disabled while the reply is awaited, and comes back enabled after
        // 2000 ms along with the failure toast.
        assertFalse(screen.findViewById(R.id.thr_send_btn).isEnabled());
        AppRun.idleFor(2000);
        assertEquals("阈值下发失败", toast());
        assertTrue(screen.findViewById(R.id.thr_send_btn).isEnabled());
        // Clearing the total has the same two-second limit.
        click(screen, R.id.total_clear_btn);
        AppRun.idleFor(2000);
        assertEquals("累计清除失败", toast());
    }
}
