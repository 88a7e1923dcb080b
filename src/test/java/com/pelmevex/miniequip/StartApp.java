package com.pelmevex.miniequip;

import com.pelmevex.miniequip.activity.MainActivity;
import com.pelmevex.miniequip.activity.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.DetectorStandIn;
import standin.RecordServerStandIn;

/**
 * The start command: boots the app in Robolectric as Android does, with the stand-in record server
 * and a stand-in detector advertising, and saves what the screen shows to target/screen-main.png
 * (and the first-launch privacy prompt over it to target/screen-privacy.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        RecordServerStandIn server = new RecordServerStandIn().start();
        AppRun run = new AppRun();
        AppRun.bluetooth(true);
        new DetectorStandIn("C4:7F:51:00:00:01", "RadDetector", DetectorStandIn.Kind.PLAIN).advertise(-58);
        MainActivity main = run.launch(false);
        AppRun.screenshot("target/screen-main.png", main);
        AppRun.screenshot("target/screen-privacy.png", main, AppRun.next(main, PrivacyPolicyActivity.class).get());
        System.out.println("Screens saved: target/screen-main.png, target/screen-privacy.png");
        server.stop();
    }
}
