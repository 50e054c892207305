/*
 * Wraps the waiting screen's root layout for WaitingForOrdersActivity. inflate creates it without
 * attaching, adds it to a parent on request, and passes it to bind. bind only checks for null and
 * casts.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.example.deliveryboyapplication.R;

/**
 * Binding for activity_waiting_orders, whose root is a LinearLayout; the layout has no views with
 * ids, so only the root is held.
 */
public final class ActivityWaitingOrdersBinding implements ViewBinding {

    private final LinearLayout rootView;

    private ActivityWaitingOrdersBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityWaitingOrdersBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityWaitingOrdersBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // A parent is needed whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_waiting_orders, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWaitingOrdersBinding bind(View rootView) {
        // With no child lookups to fail, this explicit check is the only guard against a null
        // root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the root is not a LinearLayout.
        return new ActivityWaitingOrdersBinding((LinearLayout) rootView);
    }
}
