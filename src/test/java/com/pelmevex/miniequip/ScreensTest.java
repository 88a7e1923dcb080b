/*
 * Opens screens from the main menu and checks what they show: a history list built from two ended
 * sessions, an empty history, the attention text and the web page address. Each screen is taken as
 * the activity the main screen started after the menu click.
 */
package com.pelmevex.miniequip;

import static com.pelmevex.miniequip.AppRun.readings;
import static com.pelmevex.miniequip.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.pelmevex.miniequip.activity.AttentionActivity;
import com.pelmevex.miniequip.activity.HistoryActivity;
import com.pelmevex.miniequip.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DetectorStandIn;
import standin.DetectorStandIn.Kind;
import standin.RecordServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AppRun run = new AppRun();

    /**
     * Clicks a menu item on the main screen and returns the activity of the intent it started,
     * typed as the expected class.
     */
    private <T extends Activity> T open(int menuId, Class<T> type) {
        shadowOf(run.main.get()).clickMenuItem(menuId);
        return AppRun.next(run.main.get(), type).get();
    }

    /**
     * The list must already be laid out, because findViewHolderForAdapterPosition finds nothing
     * for rows that are not bound.
     */
    private static String cell(RecyclerView list, int row, int id) {
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsEverySession() {
        DetectorStandIn first = run.connected(Kind.PLAIN);
        readings(first, 900, 1800);
        // Clicking the subtitle ends the first session before the second detector connects, which
        // is what yields two history rows.
        run.main.get().getSubTitle().performClick();
        AppRun.idle();
        DetectorStandIn second = new DetectorStandIn("C4:7F:51:00:00:05", "Second", Kind.PLAIN);
        run.connect(second);
        readings(second, 360, 720, 3600, 36);
        run.main.get().getSubTitle().performClick();
        AppRun.idle();
        RecyclerView list = AppRun.laidOut(open(R.id.menu_history, HistoryActivity.class), R.id.history_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the first session: the highest reading, 1800, is shown as the count, two
        // readings last 2 seconds, and (900 + 1800) / 3600 gives 0.75 μSv in total.
        assertEquals("1800.00 μSv/h", cell(list, 0, R.id.item_count));
        assertEquals("0 分 2 秒", cell(list, 0, R.id.item_keep_time));
        assertEquals("0.75 μSv", cell(list, 0, R.id.item_total));
        // Row 1: the highest of 360, 720, 3600 and 36 is 3600, four readings last 4 seconds, and
        // 4716 / 3600 rounds to 1.31 μSv.
        assertEquals("3600.00 μSv/h", cell(list, 1, R.id.item_count));
        assertEquals("0 分 4 秒", cell(list, 1, R.id.item_keep_time));
        assertEquals("1.31 μSv", cell(list, 1, R.id.item_total));
    }

    @Test
    public void menuScreensShowTheirContent() throws Exception {
        RecordServerStandIn server = new RecordServerStandIn().start();
        run.launch(true);
        assertEquals(0, AppRun.laidOut(open(R.id.menu_history, HistoryActivity.class), R.id.history_list).getAdapter().getItemCount());
        Activity attention = open(R.id.menu_attention, AttentionActivity.class);
        assertEquals(attention.getString(R.string.attention), text(attention, R.id.attention_tv));
        WebView web = open(R.id.menu_web, WebActivity.class).findViewById(R.id.web_view);
        // The web view must load the root of the host held in the miniequip.server system
        // property.
        assertEquals("http://" + System.getProperty("miniequip.server") + "/", shadowOf(web).getLastLoadedUrl());
        server.stop();
    }
}
