/*
 * Builds a WebView inside a FrameLayout container on the activity's content view, then moves,
 * resizes, slides and fades that container. Every method passes its view work to
 * activity.runOnUiThread, so calls made off the UI thread are posted in call order. The
 * constructor's task, which creates container, therefore runs before any later setFrame, animateTo
 * or setVisible task. Animations go through start, which records the latest one in
 * currentAnimation. FrameAnimationListener and ShowHideAnimationListener are handed this object so
 * they can act on it when an animation ends.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A web view that Unity creates with a name and its event listener: a container holding an
 * android.webkit.WebView on the activity's content, placed by frame, moved with an animation and
 * shown or hidden with a fade. View work runs on the UI thread.
 */
public class UniWebViewCore {
    /** Gives the web view's name to the events it reports. */
    public static final class Owner {
        private final String name;

        Owner(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public final Owner owner;
    public final WebViewEventListener eventListener;
    /**
     * Null until the constructor's UI task has run, and non-final because that task assigns it
     * later.
     */
    public FrameLayout container;
    /**
     * Set by start to the most recently started animation; nothing in this class clears it when an
     * animation ends.
     */
    public Animation currentAnimation;
    private final Activity activity;

    public UniWebViewCore(final Activity activity, String name, WebViewEventListener eventListener) {
        this.activity = activity;
        this.owner = new Owner(name);
        this.eventListener = eventListener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container = new FrameLayout(activity);
                // The WebView fills the container, so resizing the container through setFrame also
                // resizes the page.
                container.addView(new WebView(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ViewGroup content = activity.findViewById(android.R.id.content);
                // Added with FrameLayout.LayoutParams, which setFrame and the slide later cast
                // back and edit; the container fills the content until the first setFrame.
                content.addView(container, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /** Places the container at left, top with the frame's size, in the content's coordinates. */
    public void setFrame(final int left, final int top, final int right, final int bottom) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
                params.leftMargin = left;
                params.topMargin = top;
                // Size comes from the edges: setFrame(0, 0, 300, 200) gives a 300 by 200 container
                // at margins 0, 0.
                params.width = right - left;
                params.height = bottom - top;
                container.setLayoutParams(params);
            }
        });
    }

    /**
     * Slides the container to the new frame over duration milliseconds; when the slide ends, the
     * frame is applied and AnimateToFinished reports message.
     */
    public void animateTo(final int left, final int top, final int right, final int bottom, final long duration, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The offsets are relative to the current position: from a container at 0, 0,
                // animateTo(20, 40, ...) slides it 20 right and 40 down; only the drawing moves
                // here, not the layout.
                Animation animation = new TranslateAnimation(0, left - container.getLeft(), 0, top - container.getTop());
                animation.setDuration(duration);
                animation.setAnimationListener(new FrameAnimationListener(UniWebViewCore.this, left, top, right, bottom, message));
                start(animation);
            }
        });
    }

    /**
     * Fades the container in or out over duration milliseconds; a hidden one turns INVISIBLE when
     * the fade ends. ShowTransitionFinished or HideTransitionFinished then reports message.
     */
    public void setVisible(final boolean show, final long duration, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Made visible before the fade-in starts so the alpha animation can be seen; a
                // fade-out starts from the current visibility and leaves the change of state to
                // the listener.
                if (show) {
                    container.setVisibility(View.VISIBLE);
                }
                Animation animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                animation.setDuration(duration);
                animation.setAnimationListener(new ShowHideAnimationListener(UniWebViewCore.this, show, message));
                start(animation);
            }
        });
    }

    /**
     * Called only from the UI-thread tasks above, so container exists by then.
     */
    private void start(Animation animation) {
        currentAnimation = animation;
        container.startAnimation(animation);
    }
}
