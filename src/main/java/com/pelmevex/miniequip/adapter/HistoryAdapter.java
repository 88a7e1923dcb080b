/*
 * Renders each recorded session as a list row showing its start date and time, the highest reading
 * among its detail items, its duration in minutes and seconds, and its total dose.
 */
package com.pelmevex.miniequip.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.entity.DetailItem;
import com.pelmevex.miniequip.entity.HistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends BaseQuickAdapter<HistoryItem, BaseViewHolder> {
    /**
     * The two formatters split one start timestamp into a date label and a time label.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    public HistoryAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HistoryItem item) {
        helper.setText(R.id.item_date, dateFormat.format(item.getStartTime()));
        helper.setText(R.id.item_time, timeFormat.format(item.getStartTime()));
        // The peak search starts at 0, so a session with no detail items, or only negative values,
        // shows 0.00 μSv/h.
        double count = 0;
        for (DetailItem detail : item.getDetailItemList()) {
            if (count < detail.getValue()) {
                count = detail.getValue();
            }
        }
        helper.setText(R.id.item_count, String.format(Locale.CHINA, "%.2f μSv/h", count));
        // Keep time is split by 60, so 125 gives "2 分 5 秒".
        helper.setText(R.id.item_keep_time, String.format(Locale.CHINA, "%d 分 %d 秒", item.getKeepTime() / 60, item.getKeepTime() % 60));
        helper.setText(R.id.item_total, String.format(Locale.CHINA, "%.2f μSv", item.getTotal()));
    }
}
