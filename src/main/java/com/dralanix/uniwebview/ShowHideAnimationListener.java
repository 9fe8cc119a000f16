/*
 * Completes a show or hide transition on a UniWebViewCore. On animation end it clears the current
 * animation. A show then sends ShowTransitionFinished, while a hide first makes the container
 * INVISIBLE and then sends HideTransitionFinished, each with the stored message under the owner's
 * name.
 */
package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;

public final class ShowHideAnimationListener implements Animation.AnimationListener {
    public final UniWebViewCore webView;
    public final boolean show;
    public final String message;

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.webView.currentAnimation = null;
        if (this.show) {
            this.webView.eventListener.onEvent(this.webView.owner.getName(), WebViewEvent.ShowTransitionFinished, this.message);
        } else {
            // Hidden only after the animation ends, so the hide animation stays on screen while it
            // plays; INVISIBLE still keeps the container's layout space.
            this.webView.container.setVisibility(View.INVISIBLE);
            this.webView.eventListener.onEvent(this.webView.owner.getName(), WebViewEvent.HideTransitionFinished, this.message);
        }

    }

    public ShowHideAnimationListener(UniWebViewCore webView, boolean show, String message) {
        this.webView = webView;
        this.show = show;
        this.message = message;
    }
}
