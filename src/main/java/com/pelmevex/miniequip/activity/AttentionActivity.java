/*
 * Screen that sets the precautions title on the shared toolbar and shows a fixed layout with
 * nothing else to drive.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;

import com.pelmevex.miniequip.R;

/**
 * Shows the usage precautions.
 */
public class AttentionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText("注意事项");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_attention;
    }
}
