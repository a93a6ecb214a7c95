package com.lanviza.modules.screenshot;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad view on screen: the view, its network and its screen rectangle.
 */
public class AdPlacement {

    private final View view;
    private final String network;
    private final Rect rect;

    public AdPlacement(View view, String network, Rect rect) {
        this.view = view;
        this.network = network;
        this.rect = rect;
    }

    public View getView() {
        return view;
    }

    public String getNetwork() {
        return network;
    }

    public Rect getRect() {
        return rect;
    }
}
