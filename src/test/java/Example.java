/*
 * Runs four Robolectric tests that drive the plug-ins the way Unity scripts would and print what
 * comes back: video encoding to files, the native text overlay, the web view with its error,
 * message and proxy-activity helpers, and the dispatchers. startUnity sets up a plain activity and
 * stores it in UnityPlayer.currentActivity before any plug-in call. idle runs the main looper's
 * pending tasks so posted UI work has finished before views are read. The tests mostly print
 * rather than assert, so differences show up in the output rather than as failures.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralanix.uniwebview.ActivityCallbacks;
import com.dralanix.uniwebview.CallbackRegistry;
import com.dralanix.uniwebview.IndexUtils;
import com.dralanix.uniwebview.LogSink;
import com.dralanix.uniwebview.MessageBuilder;
import com.dralanix.uniwebview.MessageFormatter;
import com.dralanix.uniwebview.UniWebViewCore;
import com.dralanix.uniwebview.UniWebViewProxyActivity;
import com.dralanix.uniwebview.WebErrorFactory;
import com.dralanix.uniwebview.WebViewEvent;
import com.dralanix.uniwebview.WebViewEventListener;
import com.dralanix.uniwebview.WebViewMessage;
import com.elbeza.media.VideoEncoder;
import com.elbeza.media.VideoEncoderTest;
import com.elbeza.nativetext.NativeTextHandler;
import com.unity3d.player.UnityPlayer;

import context.EmptyContextHolder;
import dispatchers.DefaultDispatcher;
import dispatchers.IoExecutorDispatcher;
import dispatchers.NonBlockingDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static com.elbeza.nativetext.NativeTextHandlerTest.entries;
import static com.elbeza.nativetext.NativeTextHandlerTest.layout;
import static com.elbeza.nativetext.NativeTextHandlerTest.text;

/**
 * Plays Unity's part: builds an activity, sets UnityPlayer.currentActivity as Unity's player
 * activity does, and calls the plug-ins as Unity's scripts do, printing what comes back.
 * Run with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Must run before any plug-in call that reads UnityPlayer.currentActivity; setup takes the
     * activity through create, start and resume.
     */
    private static Activity startUnity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /**
     * Runs everything queued on the main looper now; without it, posted view changes may not have
     * happened yet when the next line reads the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoRecorder() throws Exception {
        startUnity();
        VideoEncoderTest.playDevice(16, 16);
        File dir = Files.createTempDirectory("recordings").toFile();
        byte[] red = VideoEncoderTest.solid(16, 16, 255, 0, 0);
        float[] pcm = {1.0f, -0.5f, 0f, 0.25f};
        VideoEncoder encoder = null;
        // Two passes into the same temporary directory: sampleRate 44100 with fifth argument 1
        // writes with-audio.mp4, then 0 with 0 writes video-only.mp4.
        for (int sampleRate : new int[]{44100, 0}) {
            File out = new File(dir, sampleRate == 0 ? "video-only.mp4" : "with-audio.mp4");
            encoder = new VideoEncoder(30, 16, 16, sampleRate, sampleRate == 0 ? 0 : 1, out.getPath());
            // Five frames per pass; the audio times run 0, 33000, 66000, 99000, 132000 alongside
            // the 33 passed with each video frame.
            for (int i = 0; i < 5; i++) {
                encoder.appendVideoFrame(red, 33);
                encoder.appendAudioFrame(pcm, i * 33000L);
            }
            encoder.release();
            byte[] written = Files.readAllBytes(out.toPath());
            StringBuilder head = new StringBuilder();
            // Math.min guards against outputs shorter than eight bytes; each byte prints as two
            // hex digits and a space.
            for (int i = 0; i < Math.min(8, written.length); i++) head.append(String.format("%02x ", written[i]));
            System.out.println(out.getName() + ": " + written.length + " bytes, starting " + head
                    + "(a red frame is 384 bytes of planar YUV: Y 82, U 90, V 240; the PCM is ff 7f 01 c0 00 00 ff 1f)");
        }
        // encoder refers to the encoder from the last pass of the loop; only its conversion
        // methods are used here.
        byte[] nv12 = encoder.rgbaToNV12(red, 16, 16);
        byte[] yv12 = encoder.rgbaToYV12(red, 16, 16);
        // Index 256 is the first byte after the 16 by 16 = 256-byte Y plane; for NV12 the two
        // chroma bytes sit side by side at 256 and 257, while 320 = 256 + 64 lies past one 8 by 8
        // chroma plane.
        System.out.println("red as NV12: Y " + (nv12[0] & 0xff) + ", U " + (nv12[256] & 0xff) + ", V " + (nv12[257] & 0xff)
                + "; by rgbaToYV12 for the planar encoder: Y " + (yv12[0] & 0xff) + ", U " + (yv12[256] & 0xff) + ", V " + (yv12[320] & 0xff));
        // Width 15 is odd; a message is printed only if the constructor throws
        // IllegalArgumentException, and nothing is printed otherwise.
        try {
            new VideoEncoder(30, 15, 16, 44100, 1, new File(dir, "odd.mp4").getPath());
        } catch (IllegalArgumentException refused) {
            System.out.println("odd width 15: " + refused.getMessage());
        }
    }

    /**
     * Builds one printout entry for a view id under root: its class, the text of a TextView first
     * child when the view is a ViewGroup, its position relative to root, its size, and a hidden
     * mark when it is not VISIBLE.
     */
    private static String describe(ViewGroup root, int id) {
        View view = root.findViewById(id);
        // Returns early when no view with that id is left under root, as after a removal.
        if (view == null) return "#" + id + " gone";
        String text = view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                ? " '" + ((TextView) ((ViewGroup) view).getChildAt(0)).getText() + "'" : "";
        int[] place = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(place);
        // Both positions are window coordinates, so their difference is relative to root: a view
        // at 10, 70 with root at 0, 50 prints (10,20).
        root.getLocationInWindow(origin);
        return "#" + id + " " + view.getClass().getSimpleName() + text + " at (" + (place[0] - origin[0]) + "," + (place[1] - origin[1])
                + ") " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " hidden");
    }

    /**
     * Native graphics mode lets the measuring and bitmap drawing below use real graphics rather
     * than stubs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeText() {
        Activity activity = startUnity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        NativeTextHandler.init();
        // The overlay is read as the content's first child, and the next line prints its class and
        // the content's child count to show it.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        System.out.println("overlay: " + root.getClass().getSimpleName() + " on the content, " + content.getChildCount() + " child");

        NativeTextHandler.update("[]",
                entries(layout(1, 0, 0, 10, 20, 200, 40), layout(2, 0, 0, 10, 300, 200, 40),
                        layout(5, 0, 1, 100, 120, 150, 100), layout(3, 5, 0, 110, 130, 120, 30)),
                entries(text(1, "Score", 20), text(2, "Lives", 20), text(3, "In the mask", 16)));
        idle();
        // getLeft and getTop are relative to the parent, so for #3 they give its place inside mask
        // 5 rather than inside root.
        System.out.println(describe(root, 1) + "; " + describe(root, 2) + "; " + describe(root, 5) + "; " + describe(root, 3)
                + " (inside the mask at " + root.findViewById(3).getLeft() + "," + root.findViewById(3).getTop() + ")");
        // Changes the text of id 1 and adds layout entry 9; the printout then describes #1 again.
        NativeTextHandler.update("[]", entries(layout(9, 0, 2, 10, 20, 100, 40)), entries(text(1, "Score: 10", 20)));
        idle();
        System.out.println("text changed: " + describe(root, 1) + "; clip rect 9 set over its left half");
        // The first argument lists ids 2 and 9 and the other two are empty; the printout then
        // checks #2 and how many children root has left.
        NativeTextHandler.update(entries("{\"id\":2,\"type\":0}", "{\"id\":9,\"type\":2}"), "[]", "[]");
        idle();
        System.out.println("removed text 2 and clip rect 9: " + describe(root, 2) + ", " + root.getChildCount() + " children left");

        // The third case passes a JSON string that does not parse, so the printout shows what
        // getDisplaySize returns for bad input.
        System.out.println("display size of 'Hi': " + NativeTextHandler.getDisplaySize(text(0, "Hi", 20), 1000, 1000)
                + ", 'Hello there, Unity': " + NativeTextHandler.getDisplaySize(text(0, "Hello there, Unity", 20), 1000, 1000)
                + ", bad JSON: " + NativeTextHandler.getDisplaySize("{oops", 1000, 1000));
        // The last argument is -1 for the first image and 80 for the second; the 0 by 0 call in
        // the next statement shows what comes back when there is nothing to draw.
        byte[] png = NativeTextHandler.createViewImage(text(0, "Hi", 20), 500, 100, -1);
        byte[] jpeg = NativeTextHandler.createViewImage(text(0, "Hi", 20), 500, 100, 80);
        // The first bytes print as hex and characters, where a PNG file shows its standard
        // signature and a JPEG file begins ff d8.
        System.out.println("PNG: " + png.length + " bytes starting " + String.format("%02x %c%c%c", png[0], png[1], png[2], png[3])
                + "; JPEG: " + jpeg.length + " bytes starting " + String.format("%02x %02x", jpeg[0], jpeg[1])
                + "; nothing to draw: " + NativeTextHandler.createViewImage(text(0, "Hi", 20), 0, 0, -1));

        // The content's child count is printed after destroy, and init then runs again to show the
        // handler can be set up a second time.
        NativeTextHandler.destroy();
        System.out.println("destroyed: " + content.getChildCount() + " children on the content");
        NativeTextHandler.init();
        // root is read again so the lookups use the overlay present after the second init.
        root = (ViewGroup) content.getChildAt(0);
        NativeTextHandler.update("[]", entries(layout(5, 0, 1, 100, 120, 150, 100), layout(4, 5, 0, 110, 130, 120, 30)),
                entries(text(4, "Mask 5 again", 16)));
        idle();
        System.out.println("init again, mask 5 reused: " + describe(root, 5) + "; " + describe(root, 4));
        NativeTextHandler.destroy();
    }

    @Test
    public void webView() {
        Activity activity = startUnity();
        // Prints each event; onMessageEvent prints only message.data.
        WebViewEventListener listener = new WebViewEventListener() {
            @Override
            public void onEvent(String name, WebViewEvent event, String payload) {
                System.out.println("   listener: " + name + " " + event + " " + payload);
            }

            @Override
            public void onMessageEvent(String name, WebViewEvent event, WebViewMessage message) {
                System.out.println("   listener: " + name + " " + event + " " + message.data);
            }
        };
        UniWebViewCore webView = new UniWebViewCore(activity, "shop", listener);
        // A frame at 0, 0 that is 300 - 0 wide and 200 - 0 high; idle then lets the posted UI task
        // finish before the container is read.
        webView.setFrame(0, 0, 300, 200);
        idle();
        System.out.println("placed: " + webView.container.getLeft() + "," + webView.container.getTop() + " "
                + webView.container.getWidth() + "x" + webView.container.getHeight() + ", holding a "
                + webView.container.getChildAt(0).getClass().getSimpleName());
        // From 0, 0 the slide offsets are 20 and 40; the target frame from 20, 40 to 220, 140 is
        // 200 by 100, and "moved" is handed to the listener.
        webView.animateTo(20, 40, 220, 140, 250, "moved");
        idle();
        System.out.println("after the move: " + webView.container.getLeft() + "," + webView.container.getTop() + " "
                + webView.container.getWidth() + "x" + webView.container.getHeight());
        // The printout checks for INVISIBLE, the state setVisible gives a finished fade-out; the
        // fade-in that follows is checked for VISIBLE.
        webView.setVisible(false, 200, "hidden");
        idle();
        System.out.println("after hide: visibility " + (webView.container.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "VISIBLE"));
        webView.setVisible(true, 200, "shown");
        idle();
        System.out.println("after show: visibility " + (webView.container.getVisibility() == View.VISIBLE ? "VISIBLE" : "not visible"));

        // One error with URL, code -2 and message, one with only 404, to show what createError
        // puts in resultCode, data and info when URL and message are null.
        WebViewMessage error = WebErrorFactory.createError("https://example.test/", -2, "net::ERR_NAME_NOT_RESOLVED");
        WebViewMessage bare = WebErrorFactory.createError(null, 404, null);
        System.out.println("error: code " + error.resultCode + ", message '" + error.data + "', info " + error.info
                + "; without URL and message: code " + bare.resultCode + ", message '" + bare.data + "', info " + bare.info);
        // LogSink declares no methods, so an empty anonymous class is a complete sink.
        LogSink sink = new LogSink() {
        };
        System.out.println("messages: " + MessageBuilder.buildMessage("uniwebview://", "close", "?animated=", true, sink)
                + " | " + MessageFormatter.formatMessage("https://example.test/", "?lang=en", "shop", "#top", sink));
        // If toIndex(0) throws NullPointerException, zero holds a note instead, so the printout
        // covers both outcomes.
        String zero;
        try {
            zero = String.valueOf(IndexUtils.toIndex(0));
        } catch (NullPointerException refused) {
            zero = "refused (0 stands for null)";
        }
        System.out.println("toIndex(1) " + IndexUtils.toIndex(1) + ", toIndex(5) " + IndexUtils.toIndex(5) + ", toIndex(0) " + zero);

        // Registers two callbacks under different names, since a put with the same name would
        // replace the first; each prints its name with every event.
        for (final String name : new String[]{"picker", "auth"}) {
            CallbackRegistry.callbacks.put(name, new ActivityCallbacks() {
                public void onActivityResult(UniWebViewProxyActivity a, int request, int result, Intent data) {
                    System.out.println("   " + name + ": result " + request + " " + result);
                }

                public void onNewIntent(Intent intent) {
                    System.out.println("   " + name + ": new intent " + intent.getAction());
                }

                public void onActivityAttached(UniWebViewProxyActivity a) {
                    System.out.println("   " + name + ": attached");
                }

                public void onResume() {
                    System.out.println("   " + name + ": resume");
                }

                public void onPause() {
                    System.out.println("   " + name + ": pause");
                }
            });
        }
        System.out.println("proxy activity:");
        // setup takes the proxy through onCreate and onResume, so each callback prints attached
        // and then resume here.
        ActivityController<UniWebViewProxyActivity> proxy = Robolectric.buildActivity(UniWebViewProxyActivity.class).setup();
        Intent pick = new Intent("pick");
        // The shadow delivers a result for request code 3 with RESULT_OK, which is -1, and an
        // empty intent, reaching each callback's onActivityResult.
        proxy.get().startActivityForResult(pick, 3);
        shadowOf(proxy.get()).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // newIntent passes an intent with action open to onNewIntent; pause and then resume
        // trigger both forwarding methods once more.
        proxy.newIntent(new Intent("open"));
        proxy.pause().resume();
        // CallbackRegistry.callbacks is static, so clearing it keeps these callbacks out of later
        // tests.
        CallbackRegistry.callbacks.clear();
    }

    @Test
    public void dispatchers() throws Exception {
        // Three blocks on the default dispatcher, each printing its thread's name; the latch waits
        // up to 10 seconds and its result is not checked.
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            DefaultDispatcher.INSTANCE.dispatch(EmptyContextHolder.INSTANCE, () -> {
                System.out.println("block " + n + " ran on " + Thread.currentThread().getName());
                done.countDown();
            });
        }
        done.await(10, TimeUnit.SECONDS);

        // The IO dispatcher is used here through the plain Executor interface.
        Executor io = IoExecutorDispatcher.INSTANCE;
        final CountDownLatch ioDone = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            io.execute(() -> {
                System.out.println("IO block ran on " + Thread.currentThread().getName());
                ioDone.countDown();
            });
        }
        ioDone.await(10, TimeUnit.SECONDS);

        // With Dispatcher's own limitedParallelism, at most two runners take the six 50 ms blocks,
        // so the run lasts about three rounds and toString reads as the IO dispatcher followed by
        // .limitedParallelism(2).
        coroutines.Dispatcher two = IoExecutorDispatcher.INSTANCE.limitedParallelism(2, null);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final CountDownLatch limited = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            two.dispatch(EmptyContextHolder.INSTANCE, () -> {
                // most keeps the highest running count any block has seen; accumulateAndGet
                // applies Math::max atomically.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                limited.countDown();
            });
        }
        limited.await(10, TimeUnit.SECONDS);
        // The named view prints as single through the naming wrapper, and the Integer.MAX_VALUE
        // view prints with that number as its parallelism.
        System.out.println(two + ": 6 blocks of 50 ms, at most " + most.get() + " at once; named: "
                + DefaultDispatcher.INSTANCE.limitedParallelism(1, "single") + "; at the threshold: "
                + DefaultDispatcher.INSTANCE.limitedParallelism(Integer.MAX_VALUE, null));
        // With Dispatcher's limitedParallelism, 0 fails checkParallelism with
        // IllegalArgumentException, and the catch prints its message.
        try {
            DefaultDispatcher.INSTANCE.limitedParallelism(0, null);
        } catch (IllegalArgumentException refused) {
            System.out.println("limitedParallelism(0): " + refused.getMessage());
        }

        final CountDownLatch nonBlocking = new CountDownLatch(1);
        // A NonBlockingDispatcher is created directly, and its block prints the thread it ran on.
        new NonBlockingDispatcher().dispatch(EmptyContextHolder.INSTANCE, () -> {
            System.out.println("NonBlockingDispatcher block ran on " + Thread.currentThread().getName());
            nonBlocking.countDown();
        });
        nonBlocking.await(10, TimeUnit.SECONDS);

        System.out.println("names: " + DefaultDispatcher.INSTANCE + ", " + IoExecutorDispatcher.INSTANCE);
        // Each close sits in a catch for one exception type and prints its message; any other
        // exception fails the test.
        try {
            DefaultDispatcher.INSTANCE.close();
        } catch (UnsupportedOperationException refused) {
            System.out.println("DefaultDispatcher close: " + refused.getMessage());
        }
        try {
            IoExecutorDispatcher.INSTANCE.close();
        } catch (IllegalStateException refused) {
            System.out.println("IoExecutorDispatcher close: " + refused.getMessage());
        }
    }
}
