/*
 * Shows a reading as a bar of 11 lamp images: 5 green, 3 yellow and 3 red, lit from the first lamp
 * onward. setValue turns the reading into a count of lit lamps. It then posts one image change per
 * lamp that must switch, 50 ms apart, so the bar fills or empties in sequence. lightCount holds
 * the latest target count, and each posted change checks it when it runs.
 */
package com.pelmevex.miniequip.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.utils.DensityUtil;

import java.util.ArrayList;

public class LightsView extends LinearLayout {
    /**
     * Lamps in on-screen order; lamp number n in setValue is index n - 1.
     */
    private ArrayList<ImageView> lights = new ArrayList<>();

    //参考值
    private float value;

    /**
     * Number of lamps the latest setValue call asked to be lit.
     */
    private int lightCount = 0;

    /**
     * Milliseconds between successive lamp changes within one call.
     */
    private int lightDelay = 50;

    public LightsView(Context context) {
        this(context, null);
        value = 0;
    }

    public LightsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        value = 0;
    }

    public LightsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        value = 0;
        ImageView light;
        // Every constructor comes here, so each creates the lamps that setValue indexes into.
        for (int i = 0; i < 11; i++) {
            light = new ImageView(context);
            // This colour split matches the thresholds in setValue: indices 0-4 are green, 5-7
            // yellow and 8-10 red.
            if (i < 5) {
                light.setImageResource(R.drawable.green_off);
            } else if (i < 8) {
                light.setImageResource(R.drawable.yellow_off);
            } else {
                light.setImageResource(R.drawable.red_off);
            }
            lights.add(light);
            addView(light, new LayoutParams(DensityUtil.dip2px(context, 30), DensityUtil.dip2px(context, 30)));
        }
    }

    //参考数值
    public void setValue(float value) {
        this.value = value;

        //亮灯数量
        int lightValue = 0;

        int delayStep = 0;

        for (int i = 0; i < 11; i++) {
            if (i < 5) {
                //前5个绿灯
                int greenLevel = (int) ((value - 0.08) / 0.024) + 1;
                if (value == 0) {
                    greenLevel = 0;
                }
                if (greenLevel > i) {
                    lightValue++;
                }
            } else if (i < 8) {
                //中间3个黄灯
                if (value < 0.2) {
                    lightValue += 0;
                } else {
                    // Each yellow lamp needs another third of 0.2 above 0.2, so lamps 6, 7 and 8
                    // light from 0.2, about 0.267 and about 0.333; for example, 0.3 gives 0.1 /
                    // 0.0667 truncated to 1, which lights two.
                    lightValue += (int) ((value - 0.2) / (0.2f / 3)) >= (i - 5) ? 1 : 0;
                }
            } else {
                //最后3个红灯
                if (value < 0.4) {
                    lightValue += 0;
                } else {
                    // Red works the same way from 0.4, lighting at 0.4, about 0.467 and about
                    // 0.533. Since the greens are full by 0.18, the total acts as a count from the
                    // first lamp.
                    lightValue += (int) ((value - 0.4) / (0.2f / 3)) >= (i - 8) ? 1 : 0;
                }
            }
        }

        //点亮操作
        if (lightValue > lightCount) {
            // Lamp numbers run 1-based from the old count up to the new one. Lamp lightCount is
            // already lit and is set on again, and number 0 is skipped without using a delay step;
            // for example, going from 3 to 7 turns lamps 3 to 7 on at 0, 50, ..., 200 ms.
            for (int i = lightCount; i <= lightValue; i++) {
                if(i-1<0){
                    continue;
                }
                final ImageView light = lights.get(i - 1);
                final int lamp = i;
                // Lamp numbers 1-5 are green, 6-8 yellow and 9-11 red, matching the constructor.
                if (i <= 5) {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp <= lightCount) {
                                light.setImageResource(R.drawable.green_on);
                            }
                        }
                    }, lightDelay * (delayStep++));
                } else if (i <= 8) {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp <= lightCount) {
                                light.setImageResource(R.drawable.yellow_on);
                            }
                        }
                    }, lightDelay * (delayStep++));
                } else {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp <= lightCount) {
                                light.setImageResource(R.drawable.red_on);
                            }
                        }
                    }, lightDelay * (delayStep++));
                }
            }
        } else if (lightValue < lightCount) {
            // Turning off runs from the highest lit lamp down to lamp lightValue + 1, so the bar
            // empties from its end; for example, going from 7 to 2 turns lamps 7 to 3 off at 0 to
            // 200 ms.
            for (int i = lightCount; i > lightValue; i--) {
                if(i-1<0){
                    continue;
                }
                final ImageView light = lights.get(i - 1);
                final int lamp = i;
                if (i <= 5) {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp > lightCount) {
                                light.setImageResource(R.drawable.green_off);
                            }
                        }
                    }, lightDelay * (delayStep++));
                } else if (i <= 8) {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp > lightCount) {
                                light.setImageResource(R.drawable.yellow_off);
                            }
                        }
                    }, lightDelay * (delayStep++));
                } else {
                    light.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lamp > lightCount) {
                                light.setImageResource(R.drawable.red_off);
                            }
                        }
                    }, lightDelay * (delayStep++));
                }
            }
        }
        // Stored at once, before the posted changes run, so the next call compares against this
        // target count. A posted change applies only while it agrees with the latest count, so one
        // left from an earlier call cannot undo a later one.
        lightCount = lightValue;
    }
}
