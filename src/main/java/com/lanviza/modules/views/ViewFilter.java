package com.lanviza.modules.views;

import android.view.View;

/**
 * Handed in by the app: which views are hidden from the recording.
 */
public interface ViewFilter {

    /**
     * Its text is masked in the view tree.
     */
    boolean isHidden(View view);

    /**
     * Its touches are not recorded.
     */
    boolean isTouchIgnored(View view);
}
