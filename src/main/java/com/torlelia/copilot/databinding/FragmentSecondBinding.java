// View binding for res/layout/fragment_second.xml, as the Android build generates it.
package com.torlelia.copilot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.torlelia.copilot.R;

/**
 * Binds fragment_second: its root FrameLayout and the button_second button, looked up once when
 * bound.
 */
public final class FragmentSecondBinding {
    private final FrameLayout rootView;
    public final Button buttonSecond;

    private FragmentSecondBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // This stays null if the layout has no button_second.
        this.buttonSecond = rootView.findViewById(R.id.button_second);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentSecondBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach false yields the layout root rather than parent; the manual addView then requires
        // parent to be non-null.
        View root = inflater.inflate(R.layout.fragment_second, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentSecondBinding bind(View rootView) {
        // The cast throws ClassCastException unless the root view is a FrameLayout.
        return new FragmentSecondBinding((FrameLayout) rootView);
    }
}
