/*
 * Screen that shows the last known place and coordinates from MainActivity's shared location, read
 * once at creation. It also shows a reading line that setCurrentValue refreshes.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pelmevex.miniequip.R;

import java.util.Locale;

/**
 * Shows where the user is and the live reading.
 */
public class MapActivity extends BaseActivity {

    private TextView valueTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText("当前位置");
        valueTv = (TextView) findViewById(R.id.value_tv);
        AMapLocation location = MainActivity.currentLocation;
        // Until a location exists, only the locating message is shown and the coordinates line
        // keeps its layout text.
        if (location != null) {
            ((TextView) findViewById(R.id.place_tv)).setText(location.getCity() + " " + location.getDistrict()
                    + " " + location.getStreet() + location.getStreetNum());
            ((TextView) findViewById(R.id.coordinate_tv)).setText(String.format(Locale.CHINA, "%.6f, %.6f",
                    location.getLatitude(), location.getLongitude()));
        } else {
            ((TextView) findViewById(R.id.place_tv)).setText("正在定位...");
        }
    }

    /**
     * Formats with two decimals, so 0.1234 shows as 0.12 μSv/h.
     */
    public void setCurrentValue(float value) {
        valueTv.setText(String.format(Locale.CHINA, "%.2f μSv/h", value));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }
}
