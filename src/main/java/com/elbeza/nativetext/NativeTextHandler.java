/*
 * Keeps native Android text views over the Unity activity's content view and drives them from JSON
 * batches sent by the caller. init captures the current activity, builds two offscreen TextViews,
 * and on the UI thread adds a full-size ClipLayout to android.R.id.content as the root. update
 * stores three JSON arrays and posts one runnable that applies removals, then layouts, then text
 * changes; text layouts and masks live in static maps keyed by id. getDisplaySize and
 * createViewImage reuse the offscreen views to measure or rasterize a text description. update and
 * destroy return early while group is null, which is the not-initialized state.
 */
package com.elbeza.nativetext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTextHandler {
    /**
     * Text layouts keyed by the JSON id; changed only inside runnables that run on the UI thread.
     */
    private static final HashMap<Integer, NativeTextLayout> texts = new HashMap<Integer, NativeTextLayout>();
    private static final HashMap<Integer, MaskLayout> maskLayouts = new HashMap<Integer, MaskLayout>();
    /**
     * Pending batches written by update and consumed, then set to null, by the queued runnable;
     * both sides hold the class lock.
     */
    private static JSONArray removeArray, layoutArray, textArray;

    private static ViewGroup group;
    private static ClipLayout viewLayout;
    private static TextView tempText, tempImageText;
    /**
     * Read from the activity configuration each time a text batch is applied, and passed along to
     * NativeTextLayout.updateText.
     */
    private static float systemFontScale;
    private static Activity activity;
    /**
     * Non-null while an update runnable is queued or running; the runnable clears it in its
     * finally block.
     */
    private static Runnable runnable;

    /**
     * Fills tempImageText from the JSON, measures it with AT_MOST bounds so the bitmap is only as
     * big as the text needs, draws it and returns the encoded bytes; for example maxWidth 300.7 is
     * cut to a 300 px bound. Returns null when the measured size is zero or anything throws.
     */
    public static byte[] createViewImage(String textJson, float maxWidth, float maxHeight, int quality) {
        try {
            JSONObject jsonObject = new JSONObject(textJson);
            NativeTextLayout.updateText(tempImageText, jsonObject, systemFontScale);
            tempImageText.setBackgroundColor(jsonObject.getInt("backgroundColor"));
            int width = (int) maxWidth;
            int height = (int) maxHeight;
            tempImageText.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
            );
            width = tempImageText.getMeasuredWidth();
            height = tempImageText.getMeasuredHeight();
            // Bitmap.createBitmap rejects a zero width or height, so empty content returns null
            // here instead.
            if (width > 0 && height > 0) {
                tempImageText.layout(0, 0, width, height);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                tempImageText.layout(tempImageText.getLeft(), tempImageText.getTop(), tempImageText.getRight(), tempImageText.getBottom());
                tempImageText.draw(canvas);

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Bitmap.CompressFormat compressFormat;
                // A negative quality selects lossless PNG, otherwise JPEG with that quality.
                if (quality < 0) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    // PNG is lossless, so the quality value is irrelevant for it.
                    quality = 0;
                } else {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                }
                bitmap.compress(compressFormat, quality, output);
                byte[] array = output.toByteArray();
                output.reset();
                output.close();
                bitmap.recycle();

                // updateText made the view visible; it is set back to invisible once drawn.
                tempImageText.setVisibility(View.INVISIBLE);
                return array;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void destroy() {
        if (group == null)
            return;

        // Clearing runs on the UI thread, where the views are created and changed; group stays
        // non-null until then, so update calls made in between still post work.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                texts.clear();
                maskLayouts.clear();
                viewLayout.removeAllViews();
                group.removeAllViews();
                viewLayout = null;
                group = null;
            }
        });
    }

    /**
     * Measures the text under AT_MOST bounds on the calling thread and returns the size as JSON;
     * for example text needing 120x40 within 300x200 gives {"x":120,"y":40}, and any exception
     * gives {"x":0,"y":0}.
     */
    public static String getDisplaySize(String textJson, float maxWidth, float maxHeight) {
        try {
            JSONObject jsonObject = new JSONObject(textJson);
            NativeTextLayout.updateText(tempText, jsonObject, systemFontScale);

            // Color does not change the measured size, so the JSON color is overridden.
            tempText.setTextColor(Color.TRANSPARENT);
            tempText.measure(
                    View.MeasureSpec.makeMeasureSpec((int) maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((int) maxHeight, View.MeasureSpec.AT_MOST)
            );
            tempText.setVisibility(View.INVISIBLE);
            return String.format(Locale.ENGLISH, "{\"x\":%d,\"y\":%d}", tempText.getMeasuredWidth(), tempText.getMeasuredHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "{\"x\":0,\"y\":0}";
    }

    /**
     * An id of 0 or one with no mask yet falls back to the root ClipLayout.
     */
    private static RelativeLayout getParent(int parentId) {
        if (parentId != 0 && maskLayouts.containsKey(parentId)) {
            return maskLayouts.get(parentId);
        }
        return viewLayout;
    }

    /**
     * Sums the leftMargin and topMargin of each ancestor between the view and viewLayout, giving
     * the ancestors' offset from the root; for example a view inside a mask at margins (50, 30)
     * yields (50, 30). A failure is caught and the partial sum returned.
     */
    private static Point getParentPosition(RelativeLayout view) {
        Point point = new Point(0, 0);
        try {
            RelativeLayout parent = (RelativeLayout) view.getParent();
            while (parent != viewLayout) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
                point.x += layoutParams.leftMargin;
                point.y += layoutParams.topMargin;
                parent = (RelativeLayout) parent.getParent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return point;
    }

    /**
     * group is assigned inside the posted runnable, so the early return only takes effect after
     * that runnable has run.
     */
    public static void init() {
        if (group != null)
            return;

        activity = UnityPlayer.currentActivity;

        tempText = new TextView(activity);
        tempText.setTextColor(Color.TRANSPARENT);
        tempText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        tempImageText = new TextView(activity);
        tempImageText.setTextColor(Color.TRANSPARENT);
        tempImageText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ClipLayout is added on top of the content view's existing children and
                // matches its size.
                group = activity.findViewById(android.R.id.content);

                viewLayout = new ClipLayout(activity);
                group.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    // type: 0 = text, 1 = mask, 2 = clip rect
    private static void removeView(JSONObject jsonObject) throws JSONException {
        int id = jsonObject.getInt("id");
        int type = jsonObject.getInt("type");
        if (type == 0) {
            // Unknown ids are ignored, so removing the same id twice does nothing the second time.
            if (!texts.containsKey(id))
                return;

            NativeTextLayout layout = texts.get(id);
            layout.destroy();
            texts.remove(id);
        } else if (type == 1) {
            if (!maskLayouts.containsKey(id))
                return;
            MaskLayout layout = maskLayouts.get(id);
            layout.destroy();
            maskLayouts.remove(id);
        } else if (type == 2)
            viewLayout.removeRect(id);
    }

    /**
     * Each call replaces the pending batches. If a runnable is already queued it is not posted
     * again. It reads whichever arrays are current when it runs, so back-to-back calls collapse
     * into the latest one. A call made while the runnable runs waits for it, then posts anew.
     */
    public static synchronized void update(String removeViews, String layoutViews, String textViews) {
        if (group == null)
            return;

        // If one string fails to parse, the arrays before it take their new value and the rest
        // keep their previous pending value.
        try {
            removeArray = new JSONArray(removeViews);
            layoutArray = new JSONArray(layoutViews);
            textArray = new JSONArray(textViews);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (runnable != null)
            return;

        runnable = new Runnable() {
            @Override
            public void run() {
                // Taking the class lock keeps the runnable from reading the arrays while update is
                // replacing them.
                synchronized (NativeTextHandler.class) {
                    try {
                        // Removals run first so an id removed and recreated in one batch gets a
                        // fresh view, and layouts run before text because updateText skips ids
                        // with no layout yet.
                        if (removeArray != null) {
                            for (int i = 0; i < removeArray.length(); i++)
                                removeView(new JSONObject(removeArray.getString(i)));
                            removeArray = null;
                        }

                        if (layoutArray != null) {
                            for (int i = 0; i < layoutArray.length(); i++)
                                updateView(new JSONObject(layoutArray.getString(i)));
                            layoutArray = null;
                        }

                        if (textArray != null) {
                            systemFontScale = activity.getResources().getConfiguration().fontScale;
                            for (int i = 0; i < textArray.length(); i++)
                                updateText(new JSONObject(textArray.getString(i)));
                            textArray = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        runnable = null;
                    }
                }
            }
        };
        activity.runOnUiThread(runnable);
    }

    private static void updateText(JSONObject jsonObject) throws JSONException {
        int id = jsonObject.getInt("id");
        if (!texts.containsKey(id))
            return;
        NativeTextLayout layout = texts.get(id);
        layout.update(jsonObject, systemFontScale);
    }

    /**
     * All eight keys are required; a missing one throws and ends the layout batch. x and y arrive
     * in root coordinates and become parent-relative margins, so x 100 inside a mask at leftMargin
     * 40 gives margin 60.
     */
    private static void updateView(JSONObject jsonObject) throws JSONException {
        int id = jsonObject.getInt("id");
        int parentId = jsonObject.getInt("parentId");
        int type = jsonObject.getInt("type");
        int x = jsonObject.getInt("x");
        int y = jsonObject.getInt("y");
        int w = jsonObject.getInt("w");
        int h = jsonObject.getInt("h");
        boolean fit = jsonObject.getBoolean("fit");

        if (type == 2) {
            // Clip rects are stored in the root ClipLayout by id, and parentId and fit are not
            // used for them.
            viewLayout.setRect(id, x, y, w, h);
            return;
        }

        if (type == 0) {
            NativeTextLayout layout;
            if (texts.containsKey(id)) {
                layout = texts.get(id);
            } else {
                // The parent is chosen only when the id is first seen; a later parentId for an
                // existing id does not move the view.
                layout = new NativeTextLayout(activity, getParent(parentId), id, fit);
                texts.put(id, layout);
            }

            // The layout is already attached here, so its parent chain can be walked.
            Point point = getParentPosition(layout);
            layout.updateLayout(x - point.x, y - point.y, w, h);
        } else if (type == 1) {
            MaskLayout layout;
            if (maskLayouts.containsKey(id)) {
                layout = maskLayouts.get(id);
            } else {
                layout = new MaskLayout(activity, getParent(parentId));
                layout.setId(id);
                maskLayouts.put(id, layout);
            }

            Point point = getParentPosition(layout);
            layout.updateLayout(x - point.x, y - point.y, w, h);
        }
    }
}
