/*
 * Drives the location, camera and sharing flows with a connected test detector and a fixed place.
 * start grants the given permissions before launch, connects the detector, installs an IWXAPI
 * proxy that records each sendReq, and feeds the place to the main activity's location listener.
 * onlyShare then checks what was shared. The tests cover the map and camera screens showing the
 * place and live reading, permission prompts gating them, a photo and a new screenshot being
 * shared, and the thumbnail size cap.
 */
package com.pelmevex.miniequip;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.pelmevex.miniequip.AppRun.readings;
import static com.pelmevex.miniequip.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.pelmevex.miniequip.activity.CameraActivity;
import com.pelmevex.miniequip.activity.MainActivity;
import com.pelmevex.miniequip.activity.MapActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.CameraStandIn;
import standin.DetectorStandIn;
import standin.MediaStoreStandIn;

/**
 * Native graphics make bitmaps really drawn and decodable, which the pixel and size checks need;
 * the CameraStandIn shadow is active for every test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class PlaceCameraShareTest {
    /**
     * Built per test, so its constructor resets the app's static singletons before each one.
     */
    private final AppRun run = new AppRun();
    private final List<SendMessageToWX.Req> shared = new ArrayList<>();
    private MainActivity main;

    private DetectorStandIn start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        DetectorStandIn detector = run.connected(DetectorStandIn.Kind.PLAIN);
        main = run.main.get();
        // With nothing granted, the permission request left open by the launch is answered as
        // denied.
        if (granted.length == 0) {
            AppRun.answerPermissions(main, false);
        }
        MyApplication.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        shared.add((SendMessageToWX.Req) args[0]);
                    }
                    // A proxy returning null for a primitive type would throw on unboxing, so
                    // boolean calls get true and int calls get 0.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        // Delivers the place directly, as a location callback would.
        main.mLocationListener.onLocationChanged(AppRun.place());
        return detector;
    }

    /**
     * Opaque pseudo-random pixels from a fixed seed: every run draws the same image, and it
     * compresses poorly, so size caps are really tested.
     */
    private static Bitmap noise(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        return bitmap;
    }

    private SendMessageToWX.Req onlyShare() {
        // Exactly one request must have been sent, to the timeline scene, with a thumbnail no
        // larger than 32768 bytes.
        assertEquals(1, shared.size());
        SendMessageToWX.Req req = shared.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.thumbData.length <= 32768);
        return req;
    }

    @Test
    public void mapShowsThePlaceAndTheLiveReading() {
        DetectorStandIn detector = start(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        main.findViewById(R.id.local_btn).performClick();
        run.main.pause();
        MapActivity map = AppRun.next(main, MapActivity.class).get();
        // The place from AppRun.place() appears as city, district, then street and number.
        assertEquals("杭州市 西湖区 文三路90号", text(map, R.id.place_tv));
        readings(detector, 1.2f);
        // The reading reaches the open map screen and is shown with two decimals.
        assertEquals("1.20 μSv/h", text(map, R.id.value_tv));
    }

    @Test
    public void mapAndCameraWaitForTheirPermissions() {
        start();
        main.findViewById(R.id.local_btn).performClick();
        AppRun.idle();
        // Without location permission the button only asks, with request code 2234; granting it
        // then starts the map.
        assertEquals(2234, shadowOf(main).getLastRequestedPermission().requestCode);
        AppRun.answerPermissions(main, true);
        AppRun.next(main, MapActivity.class);
        main.findViewById(R.id.camera_btn).performClick();
        assertEquals(2233, shadowOf(main).getLastRequestedPermission().requestCode);
        // Denying the camera request leaves CameraActivity unstarted.
        AppRun.answerPermissions(main, false);
        assertFalse(AppRun.started(main, CameraActivity.class));
    }

    @Test
    public void photoCarriesTheReadingsAndIsShared() {
        DetectorStandIn detector = start(CAMERA);
        main.findViewById(R.id.camera_btn).performClick();
        run.main.pause();
        // Kept here because receiveResult below needs the original request.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        CameraActivity camera = AppRun.next(main, CameraActivity.class).get();
        assertEquals("杭州市 西湖区 文三路90号", text(camera, R.id.location_tv));
        readings(detector, 0.9f);
        assertEquals("0.90 μSv/h", text(camera, R.id.value_tv));
        // After a single reading of 0.9, the maximum shown is 0.9.
        assertTrue(text(camera, R.id.avg_max_tv).endsWith("最高 0.90 μSv/h"));
        camera.findViewById(R.id.take_btn).performClick();
        // The result carries code 1025 and the saved photo's path in the "data" extra.
        assertEquals(1025, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        Bitmap photo = BitmapFactory.decodeFile(result.getStringExtra("data"));
        int white = 0;
        // Row 40 of the first 320 columns must hold at least one pure white pixel.
        for (int x = 0; x < 320; x++) {
            white += photo.getPixel(x, 40) == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0);
        // Returning the result to the main activity triggers the share checked below.
        shadowOf(main).receiveResult(request, 1025, result);
        byte[] image = ((WXImageObject) onlyShare().message.mediaObject).imageData;
        Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The shared image is expected at 213 by 160 pixels.
        assertEquals(213, sent.getWidth());
        assertEquals(160, sent.getHeight());
    }

    @Test
    public void screenshotIsSharedOnceStorageMayBeRead() throws Exception {
        // Registers MediaStoreStandIn for the media authority, so the insert and later queries go
        // to it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        start();
        File file = new File(main.getFilesDir(), "Screenshot_20261217-101010.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(300, 500).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // Dated one second ahead, so the image is not older than any listen start time taken
        // earlier in seconds.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + 1);
        main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        AppRun.idle();
        // The new screenshot first prompts with request code 101 and shares nothing; granting the
        // permission then shares it once.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(0, shared.size());
        AppRun.answerPermissions(main, true);
        onlyShare();
    }

    @Test
    public void thumbnailIsCappedAt32768Bytes() {
        // A 400 by 400 noise image compressed with the second argument true must still fit in
        // 32768 bytes.
        assertTrue(MainActivity.WeChatBitmapToByteArray(noise(400, 400), true).length <= 32768);
    }
}
