/*
 * Shows each Bluetooth search result as a list row with its name, MAC address and signal strength.
 */
package com.pelmevex.miniequip.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.inuker.bluetooth.library.search.SearchResult;
import com.pelmevex.miniequip.R;

import java.util.List;
import java.util.Locale;

public class DeviceListAdapter extends BaseQuickAdapter<SearchResult,BaseViewHolder>{
    public DeviceListAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchResult item) {
        helper.setText(R.id.name,item.getName());
        helper.setText(R.id.mac,item.getAddress());
        // rssi is read as a public field of SearchResult and printed as, for example, "Rssi: -60".
        helper.setText(R.id.rssi,String.format(Locale.CHINA,"Rssi: %d",item.rssi));
    }
}
