/*
 * Lists the web view event kinds passed to WebViewEventListener. The animation listeners send
 * AnimateToFinished, ShowTransitionFinished and HideTransitionFinished. Ordinals follow
 * declaration order, so reordering constants changes their ordinal values.
 */
package com.dralanix.uniwebview;

public enum WebViewEvent {
    PageFinished,
    PageStarted,
    PageCommitted,
    PageErrorReceived,
    PageProgressChanged,
    MessageReceived,
    WebViewDone,
    FileDownloadStarted,
    FileDownloadFinished,
    AddJavaScriptFinished,
    EvalJavaScriptFinished,
    AnimateToFinished,
    ShowTransitionFinished,
    HideTransitionFinished,
    SafeBrowsingFinished,
    MultipleWindowOpened,
    MultipleWindowClosed,
    CaptureSnapshotFinished,
    AuthFinished,
    AuthErrorReceived,
    SnapshotRenderingStarted,
    WebContentProcessDidTerminate;


}
