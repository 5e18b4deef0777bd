// View binding for res/layout/content_main.xml, as the Android build generates it.
package com.torlelia.copilot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torlelia.copilot.R;

/**
 * Binds content_main: its root FrameLayout and the WebView inside it.
 */
public final class ContentMainBinding {
    private final FrameLayout rootView;
    public final WebView webView;

    private ContentMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // This stays null if the layout has no view with id webView, since the lookup is
        // unchecked.
        this.webView = rootView.findViewById(R.id.webView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ContentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach false returns the inflated root instead of parent; adding it by hand then needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentMainBinding bind(View rootView) {
        // The cast throws ClassCastException unless the root is a FrameLayout.
        return new ContentMainBinding((FrameLayout) rootView);
    }
}
