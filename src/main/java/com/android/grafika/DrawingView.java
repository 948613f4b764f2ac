/*
 * Draws a camera overlay: an optional focus frame around a given rectangle with a tick at the
 * middle of each side, an optional rule-of-thirds grid, and, in power-save mode, a dark fill over
 * the whole view. Callers set the frame with setHaveTouch and turn the grid and power-save mode on
 * or off through setters. None of these setters calls invalidate, so changes show only on the next
 * draw. Power-save mode swaps the normal paints for fainter ones and paints the mask last, so the
 * frame and grid sit beneath it.
 */
package com.android.grafika;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {
    /**
     * When true, onDraw reads every edge of touchArea, so a rectangle must have been passed with
     * it.
     */
    private boolean haveTouch = false;
    /**
     * Kept as the same Rect the caller passed, not a copy, so later edits to that Rect change the
     * next drawn frame.
     */
    private Rect touchArea;

    private Paint paint;    // 追焦框
    private Paint paintDark;    // 追焦框
    private Paint paintNet;    // 九宫格线
    private Paint paintNetDark;    // 九宫格线
    private Paint paintBackDark;   // 背景遮罩

    private boolean showNineLine = false;
    // 省电模式：在画面上覆盖一层暗色背景
    private boolean powerSaveMode = false;

    /**
     * Only mirrors the colour last given to setColor; onDraw never reads it, and the power-save
     * frame paint keeps its own colour.
     */
    private int color = 0xeed7d7d7;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 画笔准备
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xeed7d7d7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        paintNet = new Paint();
        paintNet.setAntiAlias(true);
        paintNet.setColor(0x40FFFFFF);
        paintNet.setStyle(Paint.Style.STROKE);
        paintNet.setStrokeWidth(2);

        // 画笔准备
        paintDark = new Paint();
        paintDark.setAntiAlias(true);
        paintDark.setColor(0x23d7d7d7);
        paintDark.setStyle(Paint.Style.STROKE);
        paintDark.setStrokeWidth(3);

        paintNetDark = new Paint();
        paintNetDark.setAntiAlias(true);
        paintNetDark.setColor(0x09ffffff);
        paintNetDark.setStyle(Paint.Style.STROKE);
        paintNetDark.setStrokeWidth(2);

        paintBackDark = new Paint();
        paintBackDark.setAntiAlias(true);
        // Starting mask colour; setPowerSaveBrightness replaces it.
        paintBackDark.setColor(0xd8000000);
        paintBackDark.setStyle(Paint.Style.FILL);
        paintBackDark.setStrokeWidth(0);

        haveTouch = false;
    }

    public void setHaveTouch(boolean tf, Rect rect) {
        haveTouch = tf;
        touchArea = rect;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Both branches draw the same frame and grid shapes; this one uses the faint paints and
        // adds the full-view mask.
        if (powerSaveMode) {
            float width = getWidth();
            float height = getHeight();
            if (haveTouch) {
                // If we have a touch area, draw the focus frame.
                //左上右下
                canvas.drawRect(touchArea.left, touchArea.top, touchArea.right,
                        touchArea.bottom, paintDark);

                // Tick length is a tenth of the frame width and is used for all four ticks: a
                // frame from x=100 to x=300 gives ticks 20 long. The midpoints below use integer
                // division, so top 100 and bottom 201 put the side ticks at y=150.
                float cutLen = (float) ((touchArea.right - touchArea.left) * 0.1);
                //左右两侧横线
                canvas.drawLine(touchArea.left, (touchArea.top +
                                touchArea.bottom) / 2, touchArea.left + cutLen,
                        (touchArea.top + touchArea.bottom) / 2, paintDark);
                canvas.drawLine(touchArea.right - cutLen, (touchArea.top +
                                touchArea.bottom) / 2, touchArea.right,
                        (touchArea.top + touchArea.bottom) / 2, paintDark);
                //上下两侧竖线
                canvas.drawLine((touchArea.left + touchArea.right) / 2, touchArea.top,
                        (touchArea.left + touchArea.right) / 2, touchArea.top + cutLen, paintDark);
                canvas.drawLine((touchArea.left + touchArea.right) / 2, touchArea.bottom -
                        cutLen, (touchArea.left + touchArea.right) / 2, touchArea.bottom, paintDark);
            }
            if (showNineLine) {

                // Thirds of the view: for a 1080 by 1920 view the lines fall at x=360 and x=720,
                // and at y=640 and y=1280.
                float line1_1_h = height / 3;
                float line1_2_h = height * 2 / 3;
                float line1_1_w = width / 3;
                float line1_2_w = width * 2 / 3;

                canvas.drawLine(0, line1_1_h, width, line1_1_h, paintNetDark);
                canvas.drawLine(0, line1_2_h, width, line1_2_h, paintNetDark);

                canvas.drawLine(line1_1_w, 0, line1_1_w, height, paintNetDark);
                canvas.drawLine(line1_2_w, 0, line1_2_w, height, paintNetDark);
            }
            // Drawn after the frame and grid so it darkens them along with everything beneath the
            // view.
            canvas.drawRect(0, 0, width, height, paintBackDark);
        } else {
            if (haveTouch) {
                // If we have a touch area, draw the focus frame.
                //左上右下
                canvas.drawRect(touchArea.left, touchArea.top, touchArea.right,
                        touchArea.bottom, paint);

                float cutLen = (float) ((touchArea.right - touchArea.left) * 0.1);
                //左右两侧横线
                canvas.drawLine(touchArea.left, (touchArea.top +
                                touchArea.bottom) / 2, touchArea.left + cutLen,
                        (touchArea.top + touchArea.bottom) / 2, paint);
                canvas.drawLine(touchArea.right - cutLen, (touchArea.top +
                                touchArea.bottom) / 2, touchArea.right,
                        (touchArea.top + touchArea.bottom) / 2, paint);
                //上下两侧竖线
                canvas.drawLine((touchArea.left + touchArea.right) / 2, touchArea.top,
                        (touchArea.left + touchArea.right) / 2, touchArea.top + cutLen, paint);
                canvas.drawLine((touchArea.left + touchArea.right) / 2, touchArea.bottom -
                        cutLen, (touchArea.left + touchArea.right) / 2, touchArea.bottom, paint);
            }
            if (showNineLine) {
                float width = getWidth();
                float height = getHeight();

                float line1_1_h = height / 3;
                float line1_2_h = height * 2 / 3;
                float line1_1_w = width / 3;
                float line1_2_w = width * 2 / 3;

                canvas.drawLine(0, line1_1_h, width, line1_1_h, paintNet);
                canvas.drawLine(0, line1_2_h, width, line1_2_h, paintNet);

                canvas.drawLine(line1_1_w, 0, line1_1_w, height, paintNet);
                canvas.drawLine(line1_2_w, 0, line1_2_w, height, paintNet);
            }
        }

    }

    public int getColor() {

        return color;
    }

    /**
     * Recolours only the normal-mode frame; the grid and power-save paints keep their own colours.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public boolean isShowNineLine() {
        return showNineLine;
    }

    public void setShowNineLine(boolean showNineLine) {
        this.showNineLine = showNineLine;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    // 设置省电模式背景亮度，亮度越高遮罩越透明
    public void setPowerSaveBrightness(float value) {
        // Alpha falls as value rises: 1 gives alpha 0 and no visible mask, 0 gives a fully opaque
        // mask, and 0.5 gives 127 because the cast truncates 127.5.
        int maskColor = Color.argb((int) (255 * (1 - value)), 0, 0, 0);
        paintBackDark.setColor(maskColor);
    }
}
