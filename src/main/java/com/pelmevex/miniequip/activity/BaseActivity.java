/*
 * Base screen that builds the shared toolbar frame and places each subclass's own layout inside
 * it. Subclasses supply the layout through getLayoutId and may hide the back arrow by overriding
 * isShowBacking. They set their texts through the two toolbar getters after calling
 * super.onCreate.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmevex.miniequip.R;

/**
 * Puts the subclass layout under a toolbar that holds a title, a subtitle on the right and the
 * options menu, with a back arrow when isShowBacking() says so.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private TextView toolbarTitle;
    private TextView subTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // The subclass layout goes into the content container, so its views can be found with
        // findViewById as soon as super.onCreate returns.
        getLayoutInflater().inflate(getLayoutId(), (ViewGroup) findViewById(R.id.content));
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        subTitle = (TextView) findViewById(R.id.toolbar_subtitle);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden so that only the custom title view shows text.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(isShowBacking());
    }

    protected abstract int getLayoutId();

    protected boolean isShowBacking() {
        return true;
    }

    public TextView getToolbarTitle() {
        return toolbarTitle;
    }

    public TextView getSubTitle() {
        return subTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
