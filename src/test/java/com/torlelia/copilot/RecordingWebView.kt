package com.torlelia.copilot

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps only the last script the app evaluates; this keeps them all. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}
