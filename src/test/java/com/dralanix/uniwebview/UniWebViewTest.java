/*
 * Robolectric tests for the web view bridge. A listener stands in for the Unity side and writes
 * each event as "name event payload" into events, so each assertion compares a whole ordered list.
 * The frame, animation and visibility tests run queued work by idling the main looper, and they
 * check that finish events appear only after that. Other tests cover error messages, message
 * joining, index conversion, and how the proxy activity forwards its lifecycle to every callback
 * in the static CallbackRegistry, which is cleared after each test.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UniWebViewTest {
    /**
     * The listener and the recorder callbacks both write here, so each test can check both which
     * calls happened and their order.
     */
    private final List<String> events = new ArrayList<String>();

    /** What Unity's AndroidJavaProxy would be: it writes down each event. */
    private final WebViewEventListener listener = new WebViewEventListener() {
        @Override
        public void onEvent(String name, WebViewEvent event, String payload) {
            events.add(name + " " + event + " " + payload);
        }

        @Override
        public void onMessageEvent(String name, WebViewEvent event, WebViewMessage message) {
            events.add(name + " " + event + " " + message.data);
        }
    };

    @After
    public void clearCallbacks() {
        // The registry is static, so recorders added by one test would otherwise keep receiving
        // calls in later tests.
        CallbackRegistry.callbacks.clear();
    }

    @Test
    public void webViewIsPlacedAndMovedToItsNewFrameWhenTheAnimationEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniWebViewCore webView = new UniWebViewCore(activity, "web", listener);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView.container, content.getChildAt(0));
        assertTrue(webView.container.getChildAt(0) instanceof WebView);

        // setFrame takes left, top, right, bottom: the frame 10,20 to 110,220 gives left 10 and
        // height 220 - 20 = 200.
        webView.setFrame(10, 20, 110, 220);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, webView.container.getLeft());
        assertEquals(200, webView.container.getHeight());

        // The arguments follow the same pattern: 50,60 to 250,160 gives width 200, and the last
        // argument comes back as the event payload.
        webView.animateTo(50, 60, 250, 160, 300, "moved");
        // The finish event is sent only when the queued animation work runs, so nothing is
        // recorded before the looper idles.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("web AnimateToFinished moved"), events);
        // Once the animation has finished, it is no longer held in currentAnimation.
        assertNull(webView.currentAnimation);
        assertEquals(50, webView.container.getLeft());
        assertEquals(60, webView.container.getTop());
        assertEquals(200, webView.container.getWidth());
    }

    @Test
    public void hiddenWebViewIsInvisibleAndShownOneVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniWebViewCore webView = new UniWebViewCore(activity, "web", listener);

        webView.setVisible(false, 200, "gone");
        // Hiding keeps the view visible until the transition completes; it becomes INVISIBLE only
        // after idling.
        assertEquals(View.VISIBLE, webView.container.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, webView.container.getVisibility());

        webView.setVisible(true, 200, "back");
        // Showing, by contrast, makes the view visible at once, before the transition ends.
        assertEquals(View.VISIBLE, webView.container.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("web HideTransitionFinished gone", "web ShowTransitionFinished back"), events);
    }

    @Test
    public void createErrorCarriesCodeMessageAndFailingUrl() {
        WebViewMessage error = WebErrorFactory.createError("https://example.test/page", -2, "Host not found");
        // resultCode carries the numeric code as a string, and the failing URL goes into info
        // under "failingURL".
        assertEquals("", error.identifier);
        assertEquals("-2", error.resultCode);
        assertEquals("Host not found", error.data);
        assertEquals("https://example.test/page", error.info.get("failingURL"));

        // A null URL leaves info null instead of giving an empty map, and a null message turns
        // into empty data.
        WebViewMessage bare = WebErrorFactory.createError(null, 500, null);
        assertEquals("", bare.data);
        assertNull(bare.info);
    }

    @Test
    public void messagesAreJoinedAndNeedASink() {
        LogSink sink = new LogSink() {
        };
        // buildMessage joins its three strings and the boolean in order with nothing between them;
        // formatMessage joins its four strings the same way.
        assertEquals("uniwebview://action?true", MessageBuilder.buildMessage("uniwebview://", "action", "?", true, sink));
        assertEquals("https://a.test/{}webmain", MessageFormatter.formatMessage("https://a.test/", "{}", "web", "main", sink));
        try {
            // A sink is required even though these joins write nothing to it: a null sink throws
            // NullPointerException.
            MessageBuilder.buildMessage("a", "b", "c", false, null);
            fail("a null sink was taken");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void toIndexIsZeroBasedAndZeroStandsForNull() {
        // Converts a one-based index to zero-based, so 3 gives 2 and 1 gives 0; 0 does not map to
        // -1 but throws NullPointerException.
        assertEquals(2, IndexUtils.toIndex(3));
        assertEquals(0, IndexUtils.toIndex(1));
        try {
            IndexUtils.toIndex(0);
            fail("0 was taken");
        } catch (NullPointerException expected) {
        }
    }

    /**
     * Builds a callback that records each call prefixed with the given name, so the two registered
     * callbacks can be told apart in events.
     */
    private ActivityCallbacks recorder(final String name) {
        return new ActivityCallbacks() {
            @Override
            public void onActivityResult(UniWebViewProxyActivity activity, int requestCode, int resultCode, Intent data) {
                events.add(name + " result " + requestCode + " " + resultCode + " " + data.getStringExtra("path"));
            }

            @Override
            public void onNewIntent(Intent intent) {
                events.add(name + " intent " + intent.getAction());
            }

            @Override
            public void onActivityAttached(UniWebViewProxyActivity activity) {
                events.add(name + " attached");
            }

            @Override
            public void onResume() {
                events.add(name + " resume");
            }

            @Override
            public void onPause() {
                events.add(name + " pause");
            }
        };
    }

    @Test
    public void proxyActivityHandsEachCallToEveryCallbackInOrder() {
        // The callbacks are added as b then a, yet the expected events name B before A every time,
        // so calls are handed out in insertion order rather than key order.
        CallbackRegistry.callbacks.put("b", recorder("B"));
        CallbackRegistry.callbacks.put("a", recorder("A"));
        // setup() creates, starts and resumes the activity, which produces the attached and resume
        // calls first.
        ActivityController<UniWebViewProxyActivity> controller = Robolectric.buildActivity(UniWebViewProxyActivity.class).setup();
        UniWebViewProxyActivity activity = controller.get();

        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 7);
        // The shadow delivers the result for request code 7; RESULT_OK arrives in the callbacks as
        // -1.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", "/photo"));
        controller.newIntent(new Intent("open"));
        // Pausing comes last, so the pause pair ends the expected list.
        controller.pause();

        assertEquals(Arrays.asList("B attached", "A attached", "B resume", "A resume",
                "B result 7 -1 /photo", "A result 7 -1 /photo",
                "B intent open", "A intent open", "B pause", "A pause"), events);
    }
}
