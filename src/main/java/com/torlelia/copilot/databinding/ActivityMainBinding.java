// View binding for res/layout/activity_main.xml, as the Android build generates it.
package com.torlelia.copilot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.torlelia.copilot.R;

/**
 * Keeps a reference to each view of activity_main, looked up by id, so callers skip their own
 * lookups; every field is set once in the constructor and never changes.
 */
public final class ActivityMainBinding {
    private final LinearLayout rootView;
    public final ContentMainBinding contentMain;
    public final LinearLayout errorContainer;
    public final LinearLayout footer;
    public final FrameLayout gridContainer;
    public final ProgressBar progressBar;
    public final FrameLayout progressOverlay;
    public final TextView progressText;
    public final RecyclerView rvHomeTiles;
    public final MaterialToolbar toolbar;
    public final FrameLayout webviewContainer;

    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The included content_main must be present and be a FrameLayout, or binding fails with a
        // NullPointerException or a ClassCastException.
        this.contentMain = ContentMainBinding.bind(rootView.findViewById(R.id.content_main));
        // These are plain findViewById lookups, so an id missing from the layout leaves its field
        // null instead of failing here.
        this.errorContainer = rootView.findViewById(R.id.errorContainer);
        this.footer = rootView.findViewById(R.id.footer);
        this.gridContainer = rootView.findViewById(R.id.gridContainer);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.progressOverlay = rootView.findViewById(R.id.progressOverlay);
        this.progressText = rootView.findViewById(R.id.progressText);
        this.rvHomeTiles = rootView.findViewById(R.id.rvHomeTiles);
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.webviewContainer = rootView.findViewById(R.id.webviewContainer);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflater builds no layout params from the root's layout_ attributes.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout root itself rather than parent, while
        // parent still supplies layout params; attaching is then done by hand and needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The cast throws ClassCastException unless the root is a LinearLayout.
        return new ActivityMainBinding((LinearLayout) rootView);
    }
}
