/*
 * Places itself inside a RelativeLayout parent at a given position and size, and removes itself on
 * destroy.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A container for texts and other masks. Like NativeTextLayout, it attaches itself to the given
 * parent as soon as it is constructed; as a child of a clipping parent it is drawn only within its
 * bounds, and so is what it holds.
 */
public class MaskLayout extends RelativeLayout {
    RelativeLayout parent;

    public MaskLayout(Context context, RelativeLayout parent) {
        super(context);
        this.parent = parent;
        parent.addView(this);
    }

    public void updateLayout(int x, int y, int w, int h) {
        // The cast holds because the parent is a RelativeLayout, whose addView without parameters
        // supplies RelativeLayout.LayoutParams; x and y become margins from the parent's top-left
        // corner.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = w;
        layoutParams.height = h;
        setLayoutParams(layoutParams);
    }

    public void destroy() {
        // Only detaches this layout; its children stay inside it.
        parent.removeView(this);
    }
}
