/*
 * Stand-in for the ad library's AdView: ads are not served here. It shows a plain grey
 * placeholder band where the ad would be; loadAd does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
    }
}
