/*
 * Draws a translucent black layer over its children while the view is pressed, and redraws on each
 * state change so the layer follows the touch.
 */
package com.quabera.changerrandomlywallpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that darkens its content while pressed, so a tile shows the touch.
 */
public class OverlayLinearLayout extends LinearLayout {

    public OverlayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A state change alone does not redraw the view, so without invalidate the overlay would
        // lag behind the touch.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isPressed()) {
            canvas.drawColor(0x40000000);
        }
    }
}
