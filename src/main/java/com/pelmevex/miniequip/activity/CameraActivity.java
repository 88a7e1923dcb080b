/*
 * Camera screen that shows a live preview with the current place, reading and session figures over
 * it, then draws them onto the photo. The camera is opened in onResume and released in onPause,
 * while the preview surface arrives through the SurfaceHolder callbacks. startPreview runs from
 * whichever of the two becomes ready second. A broadcast receiver, registered for the whole life
 * of the screen, keeps the average and maximum line up to date. takePhoto decodes the JPEG, and
 * savePhoto draws the lines, writes the file and finishes with the path as the result.
 */
package com.pelmevex.miniequip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.utils.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera preview with the place, the live reading and the session's average and maximum over it.
 * A photo is saved with those lines drawn on it and handed back with result code 1025 and its path
 * in "data".
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    private TextView valueTv;
    private TextView avgMaxTv;
    private String location;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText("拍照");
        location = getIntent().getStringExtra("location");
        // Falls back to a fixed placeholder text so that neither the label nor the photo shows
        // null.
        if (location == null) {
            location = "位置未知";
        }
        ((TextView) findViewById(R.id.location_tv)).setText(location);
        valueTv = (TextView) findViewById(R.id.value_tv);
        avgMaxTv = (TextView) findViewById(R.id.avg_max_tv);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        findViewById(R.id.take_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The average is read as a double extra and the maximum as a float extra, and each
                // shows 0 when absent. Both use two decimals, so 0.1234 becomes 0.12.
                avgMaxTv.setText(String.format(Locale.CHINA, "平均 %.2f  最高 %.2f μSv/h",
                        intent.getDoubleExtra("avg", 0), intent.getFloatExtra("max", 0)));
            }
        };
        // Paired with unregisterReceiver in onDestroy, so updates still arrive while the screen is
        // paused.
        registerReceiver(receiver, new IntentFilter("CameraBroadcast"));
    }

    public void setCurrentValue(float value) {
        valueTv.setText(String.format(Locale.CHINA, "%.2f μSv/h", value));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable. Both
            // that case and a null result end in a toast and no preview.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            MyToast.showToastShort("相机无法打开");
            return;
        }
        // If the surface already exists the preview starts here; otherwise surfaceCreated starts
        // it.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The camera is released on every pause so other apps can use it, and onResume opens
            // it again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            MyToast.showToastShort("相机无法预览");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the holder stops onResume from starting a preview on a destroyed surface.
        holder = null;
    }

    private void takePhoto() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                // A null bitmap means the bytes could not be decoded, and the save is aborted with
                // a toast.
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    MyToast.showToastShort("拍照失败");
                    return;
                }
                savePhoto(picture);
            }
        });
    }

    /** Draws the place, the reading and the average and maximum on the photo and saves it. */
    private void savePhoto(Bitmap picture) {
        // A mutable ARGB_8888 copy is needed because a Canvas can only draw on a mutable bitmap.
        Bitmap photo = picture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text size scales with the photo width: a photo 1920 pixels wide gets 80-pixel text.
        paint.setTextSize(photo.getWidth() / 24f);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // The lines are read from the on-screen views, so the photo carries what the preview
        // showed at capture time, plus the current timestamp.
        String[] lines = {location, valueTv.getText().toString(), avgMaxTv.getText().toString(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())};
        // With 80-pixel text the first baseline is at 120 and each next one is 112 lower (232,
        // 344, 456). Every line starts 40 pixels from the left.
        float y = paint.getTextSize() * 1.5f;
        for (String line : lines) {
            canvas.drawText(line, paint.getTextSize() / 2, y, paint);
            y += paint.getTextSize() * 1.4f;
        }
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            MyToast.showToastShort("照片保存失败");
            // If the write fails, the screen stays open and no result is set.
            return;
        }
        Intent result = new Intent();
        result.putExtra("data", file.getAbsolutePath());
        setResult(1025, result);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }
}
