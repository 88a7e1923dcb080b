/*
 * Holds app settings in one lazily created instance: the sound-alarm flag, alarm threshold, alarm
 * time, clear time, accumulated total and its end time. The first getInstance call loads them from
 * MainActivity's private preferences. Each setter commits its values to those preferences
 * synchronously and then updates the cached field, and the getters return only the cached fields.
 * Every load and save looks up MainActivity through MyApplication.findActivity, so it must be
 * findable at those times.
 */
package com.pelmevex.miniequip.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmevex.miniequip.MyApplication;
import com.pelmevex.miniequip.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserSettings
{
    private boolean isPlaySoundMode;
    private float thresholdValue;
    private float timeValue;
    private String clearTime;
    private float totalValue;
    private String totalEndTime;


    private static UserSettings instance = null;

    //双重检查锁单例模式
    public static UserSettings getInstance()
    {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (UserSettings.class)
            {
                if (instance == null)
                {
                    instance = new UserSettings();
                }
            }
        }
        return instance;
    }

    private UserSettings()
    {
        // Same pattern as setNewValue(Date), so the default clear time and later ones share one
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // While getInstance runs the constructor, the field is still null, because it is assigned
        // only after construction returns. So this block runs on that call.
        if (instance == null)
        {

            // 读取已保存的设置，首次启动时保存清零时间
            MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
            SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

            isPlaySoundMode = sharedPref.getBoolean("isPlaySoundMode",false);
            thresholdValue = sharedPref.getFloat("thresholdValue",1.0f);
            timeValue = sharedPref.getFloat("timeValue",10.0f);
            // Defaults are sound off, threshold 1.0, time 10.0 and clear time now.
            clearTime = sharedPref.getString("clearTime",formatter.format(new Date()));

            // Saves the default clear time on first launch so later launches read the same moment
            // instead of a new "now". commit writes synchronously.
            if(!sharedPref.contains("clearTime"))
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("clearTime", clearTime);
                editor.commit();
            }

            // The end time is stored under the key endTime and is an empty string when never set.
            totalEndTime = sharedPref.getString("endTime", "");
            totalValue = sharedPref.getFloat("totalValue", 0.0f);
        }
    }

    /**
     * 存储是否声音报警,报警阈值
     */
    public void setNewValue(boolean isPlaySoundMode,float thresholdValue)
    {
        MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isPlaySoundMode",isPlaySoundMode);
        editor.putFloat("thresholdValue",thresholdValue);
        // The fields change only after commit returns, so memory follows what was written.
        editor.commit();

        this.isPlaySoundMode = isPlaySoundMode;
        this.thresholdValue = thresholdValue;
    }

    /**
     * 存储报警时间
     */
    public void setNewValue(float timeValue)
    {
        MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("timeValue", timeValue);
        editor.commit();

        this.timeValue = timeValue;
    }

    /**
     * Stores the clear time as yyyy-MM-dd HH:mm:ss text under clearTime.
     */
    public void setNewValue(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeText = formatter.format(date);

        MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("clearTime", timeText);
        editor.commit();

        this.clearTime = timeText;
    }

    /**
     * Stores the end time under endTime, the key the constructor reads into totalEndTime.
     */
    public void setNewEndValue(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeText = formatter.format(date);

        MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("endTime", timeText);
        editor.commit();

        this.totalEndTime = timeText;
    }

    /**
     * Saves the accumulated total under totalValue and caches it.
     */
    public void setNewTotalValue(float totalValue)
    {
        MainActivity mainActivity = MyApplication.findActivity(MainActivity.class);
        SharedPreferences sharedPref = mainActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("totalValue", totalValue);
        editor.commit();
        this.totalValue = totalValue;
    }


    public boolean isPlaySoundMode()
    {
        return isPlaySoundMode;
    }

    public float getThresholdValue()
    {
        return thresholdValue;
    }

    public float getTimeValue()
    {
        return timeValue;
    }

    public String getClearTime(){ return clearTime;}

    public float getTotalValue(){return totalValue;}

    public String getTotalEndTime(){ return totalEndTime;}

}
