/*
 * Drives the privacy prompt that a fresh launch shows. Agreeing stores a true flag under the
 * version key and keeps the prompt away on the next start. Cancelling also keeps it away until the
 * date saved for the version is moved two days back. The first link in the prompt's bottom text
 * opens the policy screen backed by the privacy.pdf asset. A restart means destroying the current
 * main screen and building a new AppRun, so the second launch reads the preferences the first one
 * wrote.
 */
package com.pelmevex.miniequip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.pelmevex.miniequip.activity.PrivacyPolicyActivity;
import com.pelmevex.miniequip.activity.ShowPrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Not final, because restartShowsPrompt replaces it and any later step in the same test must
     * use the new run.
     */
    private AppRun run = new AppRun();

    /**
     * Assumes the main screen has just started the prompt activity, and returns that started
     * activity.
     */
    private PrivacyPolicyActivity prompt() {
        return AppRun.next(run.main.get(), PrivacyPolicyActivity.class).get();
    }

    /**
     * The main screen is torn down completely before relaunching, so the check sees the
     * preferences as the next start would; the result tells whether that new launch started the
     * prompt.
     */
    private boolean restartShowsPrompt() {
        run.main.pause().stop().destroy();
        run = new AppRun();
        return AppRun.started(run.launch(false), PrivacyPolicyActivity.class);
    }

    @Test
    public void agreeingHidesThePromptForThisVersion() {
        run.launch(false);
        prompt().findViewById(R.id.ok_btn).performClick();
        assertTrue(run.main.get().getPreferences(0).getBoolean(MyApplication.version, false));
        assertEquals(false, restartShowsPrompt());
    }

    @Test
    public void cancelShowsThePromptAgainOnlyAfter24Hours() {
        run.launch(false);
        prompt().findViewById(R.id.cancel_btn).performClick();
        assertEquals(false, restartShowsPrompt());
        // Overwrites the value the cancel click left under the version key plus "permission" with
        // a day-precision date 48 hours back, which must bring the prompt back on the next start.
        String twoDaysBack = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 48 * 3600 * 1000L));
        run.main.get().getPreferences(0).edit().putString(MyApplication.version + "permission", twoDaysBack).commit();
        assertEquals(true, restartShowsPrompt());
    }

    @Test
    public void theLinkOpensThePolicyPdf() throws Exception {
        run.launch(false);
        TextView bottom = prompt().findViewById(R.id.bottom_tv);
        Spanned text = (Spanned) bottom.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the policy title, and the click below goes
        // through that span rather than through the view.
        assertEquals("《智能辐射检测隐私协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(bottom);
        ShowPrivacyPolicyActivity policy = AppRun.next((PrivacyPolicyActivity) bottom.getContext(),
                ShowPrivacyPolicyActivity.class).get();
        assertNotNull(policy.findViewById(R.id.pdfView));
        // The asset's first four bytes must be the PDF signature, so the screen has a real
        // document to hand to the renderer.
        try (InputStream pdf = policy.getAssets().open("privacy.pdf")) {
            assertEquals("%PDF", new String(new byte[]{(byte) pdf.read(), (byte) pdf.read(), (byte) pdf.read(), (byte) pdf.read()}));
        }
        // pdfium's native renderer is an Android build and cannot load here: decoding the asset ends in onError.
        AppRun.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("load pdf error")));
    }
}
