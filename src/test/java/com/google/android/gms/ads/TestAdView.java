package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A view under an ad network's class-name prefix, as an ad library would add. */
public class TestAdView extends View {
    public TestAdView(Context context) {
        super(context);
        setBackgroundColor(Color.YELLOW);
    }
}
