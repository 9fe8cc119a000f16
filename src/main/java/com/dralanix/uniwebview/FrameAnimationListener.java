/*
 * Completes a frame animation on a UniWebViewCore. When the animation ends, it clears the core's
 * current animation, applies the stored target frame, and reports AnimateToFinished with the
 * stored message under the owner's name.
 */
package com.dralanix.uniwebview;

import android.view.animation.Animation;

public final class FrameAnimationListener implements Animation.AnimationListener {
    public final UniWebViewCore webView;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final String message;

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Cleared before the frame is set and the event is sent, so both run with no animation
        // recorded on the core.
        this.webView.currentAnimation = null;
        this.webView.setFrame(this.left, this.top, this.right, this.bottom);
        this.webView.eventListener.onEvent(this.webView.owner.getName(), WebViewEvent.AnimateToFinished, this.message);
    }

    public FrameAnimationListener(UniWebViewCore webView, int left, int top, int right, int bottom, String message) {
        this.webView = webView;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.message = message;
    }
}
