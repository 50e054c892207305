/*
 * Binds the order list layout: a RecyclerView for rows, plus an empty-state container with its
 * message text. inflate creates the layout unattached, adds it to a parent on request, then calls
 * bind. bind looks up emptyView, recyclerView and tvEmptyMessage in that order. The first one
 * missing aborts with a NullPointerException naming its resource.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.deliveryboyapplication.R;

/**
 * Binding for fragment_order_list, whose root is a FrameLayout.
 */
public final class FragmentOrderListBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final LinearLayout emptyView;

    public final RecyclerView recyclerView;

    public final TextView tvEmptyMessage;

    private FragmentOrderListBinding(FrameLayout rootView, LinearLayout emptyView, RecyclerView recyclerView, TextView tvEmptyMessage) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.recyclerView = recyclerView;
        this.tvEmptyMessage = tvEmptyMessage;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentOrderListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentOrderListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params. Attaching happens only through addView below.
        View root = inflater.inflate(R.layout.fragment_order_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentOrderListBinding bind(View rootView) {
        int id;
        // id is updated before each lookup, so after a break it names the view that was not found.
        missingId: {
            id = R.id.emptyView;
            LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.tvEmptyMessage;
            TextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvEmptyMessage == null) {
                break missingId;
            }
            // A root that is not a FrameLayout throws ClassCastException here.
            return new FragmentOrderListBinding((FrameLayout) rootView, emptyView, recyclerView, tvEmptyMessage);
        }
        // Reached only by a break, so id is always the missing view's.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
