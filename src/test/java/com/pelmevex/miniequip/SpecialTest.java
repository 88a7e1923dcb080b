/*
 * Tests the special-measurement screen opened from the main screen's start button. The measuring
 * helper starts the record server, connects a detector, opens SpecialActivity and presses its
 * start button. Readings shown there are uploaded as one special record when the measurement
 * stops, whether through the button or by leaving the screen. A dropped link closes the screen,
 * and with no device the main button only shows a toast.
 */
package com.pelmevex.miniequip;

import static com.pelmevex.miniequip.AppRun.await;
import static com.pelmevex.miniequip.AppRun.readings;
import static com.pelmevex.miniequip.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmevex.miniequip.activity.SpecialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;
import standin.RecordServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpecialTest {
    private final AppRun run = new AppRun();
    private final RecordServerStandIn server = new RecordServerStandIn();
    /**
     * Set by measuring, so each test can send readings through the connected detector.
     */
    private DetectorStandIn detector;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private ActivityController<SpecialActivity> measuring() throws Exception {
        server.start();
        detector = run.connected(Kind.PLAIN);
        run.main.get().findViewById(R.id.start_stop_btn).performClick();
        // Pauses the main screen, as switching to the started activity would, before that activity
        // is taken.
        run.main.pause();
        ActivityController<SpecialActivity> special = AppRun.next(run.main.get(), SpecialActivity.class);
        special.get().findViewById(R.id.start_stop_btn).performClick();
        AppRun.idle();
        return special;
    }

    @Test
    public void measurementShowsItsReadingsAndUploadsOnStop() throws Exception {
        SpecialActivity special = measuring().get();
        assertEquals("停止", text(special, R.id.start_stop_btn));
        // The highest reading, 2.00, is shown; (0.5 + 2.0) / 3600 ≈ 0.0007 still shows as 0.00
        // μSv.
        readings(detector, 0.5f, 2.0f);
        assertEquals("2.00 μSv/h", text(special, R.id.top_tv));
        assertEquals("0.00 μSv", text(special, R.id.total_tv));
        special.findViewById(R.id.start_stop_btn).performClick();
        AppRun.idle();
        assertEquals("开始", text(special, R.id.start_stop_btn));
        // Stopping must upload one record whose data holds both readings and whose init names the
        // detector.
        await(() -> server.specialRecords.size() == 1);
        JsonObject record = JsonParser.parseString(server.specialRecords.get(0)).getAsJsonObject();
        assertEquals(2, record.getAsJsonArray("data").size());
        assertEquals(detector.address, record.getAsJsonObject("init").get("equipAddress").getAsString());
    }

    @Test
    public void leavingDuringAMeasurementUploadsIt() throws Exception {
        ActivityController<SpecialActivity> special = measuring();
        readings(detector, 0.5f);
        // Destroying the screen mid-measurement must still upload the record.
        special.pause().stop().destroy();
        await(() -> server.specialRecords.size() == 1);
    }

    @Test
    public void aDisconnectClosesTheScreen() throws Exception {
        SpecialActivity special = measuring().get();
        // A drop while measuring must show a toast and finish the screen.
        detector.dropConnection();
        AppRun.idle();
        assertEquals("设备断开连接", AppRun.toast());
        assertTrue(special.isFinishing());
    }

    @Test
    public void withoutADeviceTheButtonSaysSo() {
        run.launch(true);
        run.main.get().findViewById(R.id.start_stop_btn).performClick();
        assertEquals("设备尚未连接", AppRun.toast());
    }
}
