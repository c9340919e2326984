/*
 * Hosts an Android WebView in Compose to show an HTML string, loading it once when the view is
 * created and reloading only when a different string arrives on recomposition.
 */
package com.renvator.evv.composables.common

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewStringContent(content: String, context: Context, client: WebViewClient) {
    AndroidView(
        factory = {
            WebView(context).apply {
                // disable webview semantics
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

                contentDescription = "swipe to read content"

                setBackgroundColor(Color.TRANSPARENT)
                webViewClient = client
                // The tag records which content is loaded, so update skips reloading when
                // recomposed with the same string.
                tag = content

                // A null base URL gives the page no real origin; about:blank is stored as its
                // history URL.
                loadDataWithBaseURL(
                    null,
                    content,
                    "text/html",
                    "UTF-8",
                    "about:blank"
                )
            }
        },
        update = { webView ->
            if (webView.tag != content) {
                webView.tag = content
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", "about:blank")
            }
        }
    )
}
