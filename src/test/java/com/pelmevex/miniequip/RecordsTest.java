/*
 * Checks what the app streams over RecordWebSocket to a RecordServerStandIn. Each session opens a
 * record whose first message is recordInit, each reading adds a detailInsert message and a
 * location update adds recordLocation. A disconnect closes the record, so the next detector starts
 * a second one. Tests that start the server rely on the @After hook to stop it; the last test
 * never starts it and checks that readings are still stored locally.
 */
package com.pelmevex.miniequip;

import static com.pelmevex.miniequip.AppRun.await;
import static com.pelmevex.miniequip.AppRun.readings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmevex.miniequip.utils.RecordWebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;
import standin.RecordServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final AppRun run = new AppRun();
    /**
     * Keeps each record's messages in records and finished ones in closedRecords; they fill in
     * asynchronously, which is why every check on them goes through await.
     */
    private final RecordServerStandIn server = new RecordServerStandIn();

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Parses one raw JSON message of a record, chosen by its position.
     */
    private static JsonObject message(List<String> record, int index) {
        return JsonParser.parseString(record.get(index)).getAsJsonObject();
    }

    /**
     * Waits until the socket is connected and exactly one record holds exactly one message, so
     * later indexes start from a known state with recordInit at 0.
     */
    private DetectorStandIn sessionWithOpenSocket() throws Exception {
        server.start();
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        await(() -> RecordWebSocket.getChartWebSocket().connected && server.records.size() == 1
                && server.records.get(0).size() == 1);
        return detector;
    }

    @Test
    public void sessionIsRecordedOnTheServer() throws Exception {
        DetectorStandIn detector = sessionWithOpenSocket();
        readings(detector, 0.36f, 1.8f);
        // A location update after the two readings becomes the fourth message, after the init and
        // the two readings.
        run.main.get().mLocationListener.onLocationChanged(AppRun.place());
        List<String> record = server.records.get(0);
        await(() -> record.size() == 4);
        JsonObject init = message(record, 0);
        assertEquals("recordInit", init.get("type").getAsString());
        assertEquals(detector.address, init.getAsJsonObject("data").get("equipAddress").getAsString());
        assertEquals(1.0, init.getAsJsonObject("data").get("thresholdValue").getAsDouble(), 0);
        JsonObject detail = message(record, 2).getAsJsonObject("data");
        assertEquals("detailInsert", message(record, 1).get("type").getAsString());
        // Index 2 is the second reading, so it carries 1.8 rather than 0.36; the battery level
        // sent with it arrives as electricQuantity 80.
        assertEquals(1.8, detail.get("value").getAsDouble(), 1e-6);
        assertEquals(80, detail.get("electricQuantity").getAsInt());
        assertEquals(detector.address, detail.get("equipAddress").getAsString());
        // Only the year prefix is checked, so the assertion does not depend on the time zone or
        // the exact clock.
        assertTrue(detail.get("timeStamp").getAsString().startsWith(Calendar.getInstance().get(Calendar.YEAR) + "-"));
        JsonObject place = message(record, 3);
        assertEquals("recordLocation", place.get("type").getAsString());
        assertEquals("杭州市", place.getAsJsonObject("data").get("city").getAsString());
        assertEquals("西湖区 文三路", place.getAsJsonObject("data").get("localDes").getAsString());
    }

    @Test
    public void aNewSessionAfterADisconnectIsANewRecord() throws Exception {
        DetectorStandIn detector = sessionWithOpenSocket();
        detector.dropConnection();
        AppRun.idle();
        await(() -> server.closedRecords.size() == 1);
        // The location arrives while no detector is connected, yet the next record's init must
        // still carry its city.
        run.main.get().mLocationListener.onLocationChanged(AppRun.place());
        run.connect(new DetectorStandIn("C4:7F:51:00:00:08", "Second", Kind.PLAIN));
        // The second record must begin with its own init, carrying the new detector's address.
        await(() -> server.records.size() == 2 && server.records.get(1).size() == 1);
        JsonObject init = message(server.records.get(1), 0).getAsJsonObject("data");
        assertEquals("C4:7F:51:00:00:08", init.get("equipAddress").getAsString());
        assertEquals("杭州市", init.get("city").getAsString());
    }

    @Test
    public void withTheServerDownReadingsAreStillStored() {
        DetectorStandIn detector = run.connected(Kind.PLAIN);
        readings(detector, 0.36f, 0.4f);
        assertEquals("测量进行中", AppRun.text(run.main.get(), R.id.state_tv));
        assertEquals(2, AppRun.history().get(0).getDetailItemList().size());
    }
}
