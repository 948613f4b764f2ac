/*
 * Robolectric tests draw DrawingView and RecordInfoView off screen and check pixels and measured
 * sizes. DrawingView is laid out at 300 × 600, given a touch frame, grid and colour, then redrawn
 * under the power-save mask. RecordInfoView is given a title and measured at several rotations.
 */
package com.android.grafika;

import static com.android.grafika.AppTestBase.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.jeyluta.timestampcameracnfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewsTest {

    @Test
    public void drawingViewDrawsFrameTicksGridAndPowerSaveMask() {
        DrawingView view = new DrawingView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 300, 600);
        // An 80 px square frame from (110, 250) to (190, 330); its sides' midpoints are at y 290
        // and x 150.
        view.setHaveTouch(true, new Rect(110, 250, 190, 330));
        view.setShowNineLine(true);
        view.setColor(0xFFFF0000);
        Bitmap b = draw(view);
        assertEquals(0xFFFF0000, b.getPixel(110, 270));
        // Ticks a tenth of the frame's width long, at the middle of each side.
        assertEquals(0xFFFF0000, b.getPixel(116, 290));
        // A tick is 80 / 10 = 8 px long, running from x 110 to 118, so 116 is on it and 121 is
        // past it.
        assertEquals(0, b.getPixel(121, 290));
        // The bottom tick rises from y 330 to 322, so 326 lies on it.
        assertEquals(0xFFFF0000, b.getPixel(150, 326));
        // Grid lines at the thirds.
        assertEquals(0x40, Color.alpha(b.getPixel(250, 200)));
        assertEquals(0x40, Color.alpha(b.getPixel(200, 500)));
        // The thirds of 300 × 600 are x 100 and 200 and y 200 and 400; (250, 300) lies on none of
        // them.
        assertEquals(0, b.getPixel(250, 300));

        view.setPowerSaveMode(true);
        view.setPowerSaveBrightness(0.25f);
        b = draw(view);
        // Brightness 0.25 leaves a black mask of alpha 255 × 0.75 = 191.25, stored as 191.
        assertEquals(Color.argb(191, 0, 0, 0), b.getPixel(250, 300));
        // The frame keeps its own faint colour under the mask, whatever setColor gave.
        int frame = b.getPixel(110, 270);
        assertTrue(Color.alpha(frame) > 191 && Color.red(frame) == Color.green(frame) && Color.red(frame) > 0);
    }

    @Test
    public void recordInfoViewShowsItsTitleAndSwapsSidesAtAQuarterTurn() {
        RecordInfoView view = new RecordInfoView(RuntimeEnvironment.getApplication(), null);
        view.setTitleText("20261216_101010.jpg");
        assertEquals("20261216_101010.jpg", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
        for (int rotation : new int[]{0, 90, 180, 270, -90}) {
            view.setRotation(rotation);
            view.measure(width, height);
            // In Java -90 % 180 is -90, so -90 counts as a quarter turn too.
            boolean quarter = rotation % 180 != 0;
            // At 0 and 180 the 200 × 50 spec comes back as 50 × 200; at a quarter turn it comes
            // back as given.
            assertEquals("width at " + rotation, quarter ? 200 : 50, view.getMeasuredWidth());
            assertEquals("height at " + rotation, quarter ? 50 : 200, view.getMeasuredHeight());
        }
    }
}
