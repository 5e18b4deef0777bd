// View binding for res/layout/fragment_first.xml, as the Android build generates it.
package com.torlelia.copilot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torlelia.copilot.R;

/**
 * Binds fragment_first: its root FrameLayout and the button_first button, looked up once when
 * bound.
 */
public final class FragmentFirstBinding {
    private final FrameLayout rootView;
    public final Button buttonFirst;

    private FragmentFirstBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // This stays null if the layout has no button_first.
        this.buttonFirst = rootView.findViewById(R.id.button_first);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentFirstBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach false yields the layout root rather than parent; the manual addView then requires
        // parent to be non-null.
        View root = inflater.inflate(R.layout.fragment_first, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentFirstBinding bind(View rootView) {
        // The cast throws ClassCastException unless the root view is a FrameLayout.
        return new FragmentFirstBinding((FrameLayout) rootView);
    }
}
