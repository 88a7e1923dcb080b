/*
 * Launches the app without the privacy flag and checks the main screen's initial title, subtitle,
 * state and total texts and its six toolbar menu items. It also checks that the first activity the
 * app starts is the privacy policy screen.
 */
package com.pelmevex.miniequip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelmevex.miniequip.activity.MainActivity;
import com.pelmevex.miniequip.activity.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsToTheMainScreenBehindThePrivacyPrompt() {
        // false leaves the privacy flag unset, which the last assertion relies on.
        MainActivity main = new AppRun().launch(false);
        assertEquals("智能辐射检测", main.getToolbarTitle().getText().toString());
        assertEquals("设备", main.getSubTitle().getText().toString());
        assertEquals("设备尚未连接", AppRun.text(main, R.id.state_tv));
        assertEquals("0.00 μSv", AppRun.text(main, R.id.total_tv));
        assertEquals(6, ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().size());
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
