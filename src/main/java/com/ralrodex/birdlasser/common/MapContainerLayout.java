package com.ralrodex.birdlasser.common;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map and the buttons over it. When the user drags the map, the hosting activity is
 * told, so the map stops following the location.
 */
public class MapContainerLayout extends FrameLayout {

    public interface MapContainerCallback {
        void resetMapRecordSelection();
    }

    public MapContainerLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getContext() instanceof MapContainerCallback) {
            ((MapContainerCallback) getContext()).resetMapRecordSelection();
        }
        return super.dispatchTouchEvent(event);
    }
}
