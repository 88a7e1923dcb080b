/*
 * Robolectric tests of the app's custom views: each test builds a view in code, sets it as content
 * of one plain activity, drives it through its public setters and lets the main looper run before
 * checking what it shows. The lamp tests count lit lamps through the lit helper, which reads which
 * drawable resource each lamp image was created from. The board test renders each board to a PNG
 * under target through pointerPixel and checks one pixel for the pointer colour.
 */
package com.pelmevex.miniequip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmevex.miniequip.custom.InstrumentBoard;
import com.pelmevex.miniequip.custom.LightsView;
import com.pelmevex.miniequip.custom.RoundCornerImageView;
import com.pelmevex.miniequip.custom.SpecialInstrumentBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One plain activity, created and resumed for each test instance; each test sets its view as
     * this activity's content so the view is attached to a window before it is driven.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Counts lit lamps: every child of the row is taken to be an ImageView, and it counts as one
     * when Robolectric recorded that its drawable came from the green, yellow or red "on"
     * resource.
     */
    private static int lit(LightsView lights) {
        int count = 0;
        for (int i = 0; i < lights.getChildCount(); i++) {
            int res = shadowOf(((ImageView) lights.getChildAt(i)).getDrawable()).getCreatedFromResId();
            count += res == R.drawable.green_on || res == R.drawable.yellow_on || res == R.drawable.red_on ? 1 : 0;
        }
        return count;
    }

    @Test
    public void lampsLightByValueAndGoOutAgain() {
        LightsView lights = new LightsView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(lights);
        // The expected counts pair up by index: 0 lights none, 0.15 lights 3, 0.3 lights 7 and 0.5
        // lights 10, and the last 0 checks that every lamp goes out again.
        float[] values = {0, 0.15f, 0.3f, 0.5f, 0};
        int[] expected = {0, 3, 7, 10, 0};
        for (int i = 0; i < values.length; i++) {
            lights.setValue(values[i]);
            // A second of looper time passes before each count, so the row has settled on the new
            // value.
            AppRun.idleFor(1000);
            assertEquals("value " + values[i], expected[i], lit(lights));
        }
    }

    @Test
    public void aRowBuiltInCodeFollowsAQuickRiseAndFall() {
        // Both code-only constructors are checked, with no attribute set and with a null one.
        for (LightsView lights : new LightsView[]{new LightsView(activity), new LightsView(activity, null, 0)}) {
            activity.setContentView(lights);
            lights.setValue(0.5f);
            // The rise to 0.5 is cut short after 100 ms by the fall to 0.3, so after settling the
            // row must show the 7 lamps of 0.3, not a count reached on the way up.
            AppRun.idleFor(100);
            lights.setValue(0.3f);
            AppRun.idleFor(1000);
            assertEquals(7, lit(lights));
        }
    }

    @Test
    public void roundImageSpinsStopsAndResumes() {
        RoundCornerImageView image = new RoundCornerImageView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(image);
        image.startAnimation();
        AppRun.idleFor(500);
        float turned = image.getRotation();
        assertTrue(image.isRounding());
        // A non-zero angle after half a second shows that the image turned.
        assertNotEquals(0f, turned, 0f);
        image.stopAnimation();
        AppRun.idleFor(500);
        assertFalse(image.isRounding());
        // After stopping, the angle must stay within 1 degree of where it was, not jump back to 0.
        assertEquals(turned, image.getRotation(), 1f);
        image.startAnimation();
        AppRun.idleFor(500);
        assertTrue(image.isRounding());
    }

    /** Draws the board at 600 px wide once its pointer has moved; the pointer is #FF7043. */
    private static int pointerPixel(FrameLayout board, String file) throws Exception {
        // This wait is real time; it does not advance the main looper.
        Thread.sleep(800);
        // A height spec of 0 is UNSPECIFIED with size 0, so the board picks its own height at the
        // fixed 600 px width.
        board.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        board.layout(0, 0, 600, board.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(600, board.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The sampled point is the horizontal middle of the 600 px board, 250 px down: it must
        // lack the pointer colour at the start value and show it at 250, and at 750 on the special
        // board.
        return bitmap.getPixel(300, 250);
    }

    /**
     * Native graphics mode makes draw() paint real pixels into the bitmap, which the pixel checks
     * and saved PNGs need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boardsPointAtTheirValue() throws Exception {
        InstrumentBoard board = new InstrumentBoard(activity);
        assertNotEquals(Color.parseColor("#FF7043"), pointerPixel(board, "target/board-0.png"));
        board.setReferValue(250);
        assertEquals(Color.parseColor("#FF7043"), pointerPixel(board, "target/board-2.50.png"));
        SpecialInstrumentBoard special = new SpecialInstrumentBoard(activity);
        special.setReferValue(750);
        assertEquals(Color.parseColor("#FF7043"), pointerPixel(special, "target/special-board-750.png"));
    }
}
