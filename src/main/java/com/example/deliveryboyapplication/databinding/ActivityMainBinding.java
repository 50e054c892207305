/*
 * Holds the main screen's root LinearLayout together with seven child views: the location button,
 * the connection banner, the location overlay, the tab strip, the toolbar, the connection status
 * text and the pager. Each is exposed as a public final field. inflate creates the view tree and
 * passes it to bind. bind looks up every child by ID in declaration order and stops at the first
 * one that is absent. A returned instance therefore has all seven fields non-null, and none of
 * them can be reassigned afterwards.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.deliveryboyapplication.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Only reachable through getRoot; its type forces the layout's root element to be a
     * LinearLayout, because bind casts to it.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnEnableLocation;

    public final LinearLayout connectionBanner;

    public final LinearLayout locationOverlay;

    public final TabLayout tabLayout;

    public final MaterialToolbar toolbar;

    public final TextView tvConnectionStatus;

    public final ViewPager2 viewPager;

    private ActivityMainBinding(LinearLayout rootView, MaterialButton btnEnableLocation, LinearLayout connectionBanner, LinearLayout locationOverlay, TabLayout tabLayout, MaterialToolbar toolbar, TextView tvConnectionStatus, ViewPager2 viewPager) {
        this.rootView = rootView;
        this.btnEnableLocation = btnEnableLocation;
        this.connectionBanner = connectionBanner;
        this.locationOverlay = locationOverlay;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.tvConnectionStatus = tvConnectionStatus;
        this.viewPager = viewPager;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating without a parent; the result must be attached by the caller, for
     * example with setContentView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is given to the inflater only to derive layout params, since attachToRoot is
     * fixed at false. Attaching happens explicitly afterwards, and only when attachToParent is
     * true, which then requires a non-null parent. Both paths end in bind, so a broken layout
     * fails the same way whichever path is used.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookups run in the same order as the fields: btnEnableLocation first and viewPager last.
     * Reordering them only changes which ID is reported when several views are missing at once.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        // The labeled block acts as a single exit for every failed lookup. Each break skips the
        // constructor call and drops to the error path below, with id still set to the view that
        // was not found.
        missingId: {
            id = R.id.btnEnableLocation;
            MaterialButton btnEnableLocation = ViewBindings.findChildViewById(rootView, id);
            if (btnEnableLocation == null) {
                break missingId;
            }
            id = R.id.connectionBanner;
            LinearLayout connectionBanner = ViewBindings.findChildViewById(rootView, id);
            if (connectionBanner == null) {
                break missingId;
            }
            id = R.id.locationOverlay;
            LinearLayout locationOverlay = ViewBindings.findChildViewById(rootView, id);
            if (locationOverlay == null) {
                break missingId;
            }
            id = R.id.tabLayout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tvConnectionStatus;
            TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvConnectionStatus == null) {
                break missingId;
            }
            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }
            // Reached only after all seven lookups returned non-null; the cast throws
            // ClassCastException if the root is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, btnEnableLocation, connectionBanner,
                    locationOverlay, tabLayout, toolbar, tvConnectionStatus, viewPager);
        }
        // getResourceName turns the numeric ID into its readable resource name. Example: a layout
        // without the tab strip breaks at the fourth check, so the message names tabLayout, and
        // toolbar, tvConnectionStatus and viewPager are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
