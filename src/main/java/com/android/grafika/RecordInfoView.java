/*
 * Inflates a layout into itself, keeps its title label for setTitleText, and measures itself with
 * the width and height constraints exchanged.
 */
package com.android.grafika;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jeyluta.timestampcameracnfree.R;

public class RecordInfoView extends FrameLayout {

    private TextView titleText;


    public RecordInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw outside this view's bounds.
        setClipChildren(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.viewgroup_recordinfo, this);
        // Looked up once after inflation; setTitleText relies on the layout holding this id.
        titleText = findViewById(R.id.title_text);
    }

    public void setTitleText(String text){
        titleText.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are passed in exchanged order, so the content is measured against the other axis.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Exact float comparisons: only these four angles swap the measured size back, and any
        // other rotation keeps the exchanged result.
        if (getRotation() == 90 || getRotation() == -90 || getRotation() == 270 || getRotation() == -270) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }

    }
}
