/*
 * Screen that loads every HistoryItem row once when it is created and hands the list to a
 * HistoryAdapter in a vertical RecyclerView. It does not reload later.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.adapter.HistoryAdapter;
import com.pelmevex.miniequip.utils.GreenDaoManager;

/**
 * Lists every stored session.
 */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText("历史记录");
        RecyclerView list = (RecyclerView) findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Entities loaded through the DAO carry their session, so the readings of each one can be
        // fetched lazily through getDetailItemList.
        list.setAdapter(new HistoryAdapter(R.layout.item_history,
                GreenDaoManager.getInstance().getSession().getHistoryItemDao().loadAll()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }
}
