/*
 * Keeps rectangles keyed by id and cuts them out of the canvas clip each time the children are
 * drawn. Every change calls invalidate so the next frame uses the new set.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * The full-screen root of the overlay. Its children are not drawn inside any of its clip rects,
 * so that what Unity draws there shows through; with no rect, everything shows.
 */
public class ClipLayout extends RelativeLayout {
    private final HashMap<Integer, Rect> rects = new HashMap<Integer, Rect>();

    public ClipLayout(Context context) {
        super(context);
    }

    public void setRect(int id, int x, int y, int w, int h) {
        // A second setRect with the same id replaces the old rect; setRect(9, 10, 20, 100, 40)
        // stores left 10, top 20, right 110, bottom 60.
        rects.put(id, new Rect(x, y, x + w, y + h));
        invalidate();
    }

    public void removeRect(int id) {
        rects.remove(id);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is saved and restored around the children, so the cut-outs never affect drawing
        // outside dispatchDraw.
        int saveCount = canvas.save();
        for (Rect rect : rects.values()) {
            canvas.clipOutRect(rect);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
