/*
 * Wraps one TextView in a RelativeLayout that attaches itself to the given parent when built and
 * is placed through its margins. When fit is true the inner text wraps its height and updateLayout
 * leaves the height alone; otherwise the text fills the box that updateLayout sets. The static
 * updateText applies JSON styling to any TextView and is also used for NativeTextHandler's
 * offscreen views.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NativeTextLayout extends RelativeLayout {
    RelativeLayout parent;
    TextView text;
    boolean fit;

    public NativeTextLayout(Context context, RelativeLayout parent, int id, boolean fit) {
        super(context);
        this.parent = parent;
        this.fit = fit;
        setId(id);
        text = new TextView(getContext());
        // Added without layout params, so the parent supplies default ones, which updateLayout
        // later casts to RelativeLayout.LayoutParams.
        parent.addView(this);

        if (fit)
            addView(text, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        else
            addView(text, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Font size is in raw pixels, color is an ARGB int, and line_spacing is a multiplier with no
     * extra spacing. The first missing key stops the rest, but settings already applied stay.
     */
    public static void updateText(TextView view, JSONObject data, float systemFontScale) {
        try {
            view.setVisibility(View.VISIBLE);
            view.setText(data.getString("text"));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) data.getDouble("font_size"));
            view.setTextColor(data.getInt("color"));
            view.setGravity(data.getInt("gravity"));
            view.setSingleLine(data.getBoolean("single_line"));
            view.setLineSpacing(0, (float) data.getDouble("line_spacing"));
            view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
            view.setEllipsize(TextUtils.TruncateAt.END);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void destroy() {
        removeView(text);
        parent.removeView(this);
    }

    /**
     * Inactive text hides only the inner TextView; the outer layout keeps its position and size.
     */
    public void update(JSONObject jsonObject, float systemFontScale) {
        try {
            boolean active = jsonObject.getBoolean("active");
            if (!active) {
                text.setVisibility(View.INVISIBLE);
                return;
            }
            updateText(text, jsonObject, systemFontScale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With fit, the height keeps whatever value it already had, since only width and margins are
     * written.
     */
    public void updateLayout(int x, int y, int w, int h) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = w;
        if (!fit)
            layoutParams.height = h;
        setLayoutParams(layoutParams);
    }
}
