/*
 * Robolectric tests for the native text overlay. init puts a full-screen ClipLayout into the Unity
 * activity's content view, and update takes three JSON arrays (removals, layouts, texts) to
 * create, place, restyle and delete views inside it. Layout positions are given in root
 * coordinates and are turned into positions relative to a parent mask, and each id names a wrapper
 * view that holds the TextView. The pixel checks draw the root into a bitmap under native
 * graphics. Further tests cover measuring text, rendering it to PNG or JPEG, and tearing down and
 * restarting the overlay.
 */
package com.elbeza.nativetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixels, which paintedPixels counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeTextHandlerTest {
    private Activity activity;
    private ViewGroup content;

    /**
     * Builds one layout entry. In these tests type 0 is a text, type 1 a mask (created as a
     * MaskLayout) and type 2 a clip rect, while parentId 0 places the view directly under the
     * root.
     */
    public static String layout(int id, int parentId, int type, int x, int y, int w, int h) {
        return "{\"id\":" + id + ",\"parentId\":" + parentId + ",\"type\":" + type + ",\"x\":" + x + ",\"y\":" + y
                + ",\"w\":" + w + ",\"h\":" + h + ",\"fit\":false}";
    }

    /**
     * Builds one text entry with a fixed colour, gravity, spacing and background; only the id,
     * text and font size vary.
     */
    public static String text(int id, String text, int fontSize) {
        return "{\"id\":" + id + ",\"active\":true,\"text\":\"" + text + "\",\"font_size\":" + fontSize
                + ",\"color\":-65536,\"gravity\":51,\"single_line\":true,\"line_spacing\":1.0,\"backgroundColor\":-1}";
    }

    /**
     * Turns the items into a JSON array string with one element per item.
     */
    public static String entries(String... items) {
        return new JSONArray(java.util.Arrays.asList(items)).toString();
    }

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before init because the overlay goes into this activity's content view.
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
        NativeTextHandler.init();
    }

    @After
    public void stopUnity() {
        // Removes the overlay so that the next test's init starts from an empty content view.
        NativeTextHandler.destroy();
    }

    private ClipLayout root() {
        return (ClipLayout) content.getChildAt(0);
    }

    private TextView textOf(int id) {
        // Each id names a wrapper view, and the TextView is its first child.
        return (TextView) ((ViewGroup) root().findViewById(id)).getChildAt(0);
    }

    @Test
    public void initPutsAFullScreenOverlayOnTheContent() {
        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root().getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root().getLayoutParams().height);
    }

    @Test
    public void updatePlacesTextsAndMasksInRootCoordinates() {
        // Mask 5 at (100,50) holds text 2 at (130,70), so text 2 should land at 130 - 100 = 30 and
        // 70 - 50 = 20 inside the mask, keeping its width of 80.
        NativeTextHandler.update("[]",
                entries(layout(1, 0, 0, 10, 20, 200, 40), layout(5, 0, 1, 100, 50, 150, 100), layout(2, 5, 0, 130, 70, 80, 30)),
                entries(text(1, "Hello", 20), text(2, "Inside", 20)));
        // Views from the layout entries are positioned once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        View first = root().findViewById(1);
        View inside = root().findViewById(2);
        assertSame(root(), first.getParent());
        assertEquals(10, first.getLeft());
        assertEquals(20, first.getTop());
        assertSame(root().findViewById(5), inside.getParent());
        assertTrue(inside.getParent() instanceof MaskLayout);
        assertEquals(30, inside.getLeft());
        assertEquals(20, inside.getTop());
        assertEquals(80, inside.getWidth());
        assertEquals("Inside", textOf(2).getText().toString());

        // Empty removals and layouts with one text entry change only the text; the check follows
        // without idling, so the text must be set during update itself.
        NativeTextHandler.update("[]", "[]", entries(text(1, "Changed", 20)));
        assertEquals("Changed", textOf(1).getText().toString());
    }

    @Test
    public void anUpdateMadeWhileABatchRunsIsNotLost() throws Exception {
        // Holds the thread started from inside the first batch; it is an array so that the
        // listener can assign to it.
        Thread[] unity = new Thread[1];
        root().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only the first added child starts a thread; later additions, including view 2,
                // must not start another one.
                if (unity[0] != null) return;
                // Stands in for Unity calling update from its own thread while the main thread is
                // still applying the first batch.
                unity[0] = new Thread(() -> NativeTextHandler.update("[]", entries(layout(2, 0, 0, 0, 50, 100, 30)), "[]"));
                unity[0].start();
                try {
                    // The wait is bounded, so a second update that blocks until the batch ends
                    // cannot deadlock the test.
                    unity[0].join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        NativeTextHandler.update("[]", entries(layout(1, 0, 0, 0, 0, 100, 30)), "[]");
        // unity[0] is set only if the first update added a child during the call, so this join
        // also shows that the view was added at once.
        unity[0].join();
        shadowOf(Looper.getMainLooper()).idle();
        // Both views exist, so the update made in the middle of the batch was applied rather than
        // lost.
        assertNotNull(root().findViewById(1));
        assertNotNull(root().findViewById(2));
    }

    /**
     * Idles the main looper, draws the root into a bitmap and counts the pixels in the rectangle
     * whose ARGB value is not zero.
     */
    private int paintedPixels(int left, int top, int right, int bottom) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root().getWidth(), root().getHeight(), Bitmap.Config.ARGB_8888);
        root().draw(new Canvas(bitmap));
        int painted = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) != 0) painted++;
            }
        }
        return painted;
    }

    @Test
    public void clipRectHidesWhatIsDrawnUnderItUntilRemoved() {
        NativeTextHandler.update("[]", entries(layout(1, 0, 0, 0, 0, 200, 60)), entries(text(1, "MMMMMM", 40)));
        assertTrue(paintedPixels(0, 0, 200, 60) > 0);

        // A type 2 entry covering the same 200x60 area leaves no painted pixel there.
        NativeTextHandler.update("[]", entries(layout(9, 0, 2, 0, 0, 200, 60)), "[]");
        assertEquals(0, paintedPixels(0, 0, 200, 60));

        // A removal entry gives the id and type; removing clip 9 lets the text show again.
        NativeTextHandler.update("[{\"id\":9,\"type\":2}]", "[]", "[]");
        assertTrue(paintedPixels(0, 0, 200, 60) > 0);
    }

    @Test
    public void removalTakesTextsAndMasksAway() {
        // Id 1 is laid out twice, once at the root and once under mask 5, and the root still ends
        // with two children.
        NativeTextHandler.update("[]", entries(layout(1, 0, 0, 0, 0, 100, 30), layout(5, 0, 1, 0, 40, 100, 100), layout(1, 5, 0, 0, 50, 100, 30)), "[]");
        assertEquals(2, root().getChildCount());

        // Removing text 1 and mask 5 empties the root, so the mask's contents go with it.
        NativeTextHandler.update(entries("{\"id\":1,\"type\":0}", "{\"id\":5,\"type\":1}"), "[]", "[]");
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void getDisplaySizeMeasuresTextAndAnswersZeroForBadJson() throws Exception {
        // The size comes back as JSON with x as the width and y as the height; longer text makes
        // it wider and a larger font makes it taller.
        JSONObject shortSize = new JSONObject(NativeTextHandler.getDisplaySize(text(0, "Hi", 20), 1000, 1000));
        JSONObject longSize = new JSONObject(NativeTextHandler.getDisplaySize(text(0, "Hello there, Unity", 20), 1000, 1000));
        JSONObject bigSize = new JSONObject(NativeTextHandler.getDisplaySize(text(0, "Hi", 40), 1000, 1000));
        assertTrue(shortSize.getInt("x") > 0);
        assertTrue(longSize.getInt("x") > shortSize.getInt("x"));
        assertTrue(bigSize.getInt("y") > shortSize.getInt("y"));
        // Input that is not valid JSON returns a zero size instead of throwing.
        assertEquals("{\"x\":0,\"y\":0}", NativeTextHandler.getDisplaySize("{not json", 1000, 1000));
    }

    @Test
    public void createViewImageEncodesPngOrJpegAndNullForNothing() {
        // A quality of -1 gives PNG, whose signature starts with 0x89 'P'; a quality of 90 gives
        // JPEG, which starts with FF D8.
        byte[] png = NativeTextHandler.createViewImage(text(0, "Hi", 20), 500, 100, -1);
        byte[] jpeg = NativeTextHandler.createViewImage(text(0, "Hi", 20), 500, 100, 90);
        assertNotNull(png);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A 0x0 size gives null rather than an image.
        assertNull(NativeTextHandler.createViewImage(text(0, "Hi", 20), 0, 0, -1));
    }

    @Test
    public void destroyTakesAllAwayAndAMaskIdWorksAgainAfterInit() {
        NativeTextHandler.update("[]", entries(layout(5, 0, 1, 100, 50, 150, 100), layout(2, 5, 0, 110, 60, 80, 30)), entries(text(2, "Before", 20)));
        // destroy takes the overlay out of the content view entirely.
        NativeTextHandler.destroy();
        assertEquals(0, content.getChildCount());

        NativeTextHandler.init();
        // After init, id 5 can be a mask again and take a new child, so destroy must have dropped
        // the old mask and text ids.
        NativeTextHandler.update("[]", entries(layout(5, 0, 1, 100, 50, 150, 100), layout(3, 5, 0, 110, 60, 80, 30)), entries(text(3, "After", 20)));
        View mask = root().findViewById(5);
        assertNotNull(mask);
        assertSame(mask, root().findViewById(3).getParent());
        assertEquals("After", textOf(3).getText().toString());
    }
}
