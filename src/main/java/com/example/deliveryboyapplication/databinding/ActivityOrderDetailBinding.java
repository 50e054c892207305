/*
 * Binds the order detail screen, whose root is a ScrollView. Sixteen child views are exposed as
 * final fields: a call button, three cards (items, notes, payment) and twelve text views for
 * customer, outlet, order, payment and total details. inflate builds the tree and hands it to
 * bind. bind resolves each child by ID one after another, and throws as soon as one is missing,
 * naming it. Any returned instance therefore holds non-null references for every field, tied to
 * that one inflated tree. Reusing it after inflating a second tree would point at the old views.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.deliveryboyapplication.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityOrderDetailBinding implements ViewBinding {

    /**
     * Its type is fixed by bind's cast, so the layout's root must be a ScrollView and nothing
     * else.
     */
    private final ScrollView rootView;

    public final MaterialButton btnCall;

    /**
     * The three card fields are containers around parts of the screen; they are exposed separately
     * from the text views inside them, so the cards themselves can be referenced independently of
     * their text.
     */
    public final CardView cardItems;

    public final CardView cardNotes;

    public final CardView cardPayment;

    public final TextView tvCustomerAddress;

    public final TextView tvCustomerName;

    public final TextView tvCustomerPhone;

    public final TextView tvItems;

    public final TextView tvNotes;

    public final TextView tvOrderId;

    public final TextView tvOrderTime;

    public final TextView tvOutletAddress;

    public final TextView tvOutletName;

    public final TextView tvPaymentMode;

    public final TextView tvStatus;

    public final TextView tvTotalAmount;

    /**
     * Private, so the only way to get an instance is through bind, which guarantees that every
     * argument has already been checked to be non-null. The parameter order matches the field
     * order, so adding a view means adding it in all three places: the fields, the constructor and
     * the lookup chain in bind.
     */
    private ActivityOrderDetailBinding(ScrollView rootView, MaterialButton btnCall, CardView cardItems, CardView cardNotes, CardView cardPayment, TextView tvCustomerAddress, TextView tvCustomerName, TextView tvCustomerPhone, TextView tvItems, TextView tvNotes, TextView tvOrderId, TextView tvOrderTime, TextView tvOutletAddress, TextView tvOutletName, TextView tvPaymentMode, TextView tvStatus, TextView tvTotalAmount) {
        this.rootView = rootView;
        this.btnCall = btnCall;
        this.cardItems = cardItems;
        this.cardNotes = cardNotes;
        this.cardPayment = cardPayment;
        this.tvCustomerAddress = tvCustomerAddress;
        this.tvCustomerName = tvCustomerName;
        this.tvCustomerPhone = tvCustomerPhone;
        this.tvItems = tvItems;
        this.tvNotes = tvNotes;
        this.tvOrderId = tvOrderId;
        this.tvOrderTime = tvOrderTime;
        this.tvOutletAddress = tvOutletAddress;
        this.tvOutletName = tvOutletName;
        this.tvPaymentMode = tvPaymentMode;
        this.tvStatus = tvStatus;
        this.tvTotalAmount = tvTotalAmount;
    }

    /**
     * Returns the same ScrollView on every call; callers pass it to setContentView or add it to a
     * container.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and false, giving a detached tree with no parent-derived layout
     * params.
     */
    public static ActivityOrderDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when a parent exists, so the parent only supplies
     * layout params. The view is then added by hand, which means attachToParent true with a null
     * parent fails at addView. Both branches still go through bind, which validates the tree the
     * same way in each case.
     */
    public static ActivityOrderDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_order_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view whose subtree contains the expected IDs, not only one just inflated here.
     * A tree lacking even one of the sixteen IDs is rejected instead of returning partly filled
     * fields.
     */
    public static ActivityOrderDetailBinding bind(View rootView) {
        int id;
        // Every lookup first stores its ID in id and breaks out on null. Whatever value id holds
        // when control leaves the block is therefore the first ID that failed.
        missingId: {
            id = R.id.btnCall;
            MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
            if (btnCall == null) {
                break missingId;
            }
            id = R.id.cardItems;
            CardView cardItems = ViewBindings.findChildViewById(rootView, id);
            if (cardItems == null) {
                break missingId;
            }
            id = R.id.cardNotes;
            CardView cardNotes = ViewBindings.findChildViewById(rootView, id);
            if (cardNotes == null) {
                break missingId;
            }
            id = R.id.cardPayment;
            CardView cardPayment = ViewBindings.findChildViewById(rootView, id);
            if (cardPayment == null) {
                break missingId;
            }
            id = R.id.tvCustomerAddress;
            TextView tvCustomerAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvCustomerAddress == null) {
                break missingId;
            }
            id = R.id.tvCustomerName;
            TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
            if (tvCustomerName == null) {
                break missingId;
            }
            id = R.id.tvCustomerPhone;
            TextView tvCustomerPhone = ViewBindings.findChildViewById(rootView, id);
            if (tvCustomerPhone == null) {
                break missingId;
            }
            id = R.id.tvItems;
            TextView tvItems = ViewBindings.findChildViewById(rootView, id);
            if (tvItems == null) {
                break missingId;
            }
            // Example: if the layout has no tvNotes, the ninth check breaks here with id equal to
            // R.id.tvNotes. The seven lookups after it, from tvOrderId to tvTotalAmount, never
            // run.
            id = R.id.tvNotes;
            TextView tvNotes = ViewBindings.findChildViewById(rootView, id);
            if (tvNotes == null) {
                break missingId;
            }
            id = R.id.tvOrderId;
            TextView tvOrderId = ViewBindings.findChildViewById(rootView, id);
            if (tvOrderId == null) {
                break missingId;
            }
            id = R.id.tvOrderTime;
            TextView tvOrderTime = ViewBindings.findChildViewById(rootView, id);
            if (tvOrderTime == null) {
                break missingId;
            }
            id = R.id.tvOutletAddress;
            TextView tvOutletAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvOutletAddress == null) {
                break missingId;
            }
            id = R.id.tvOutletName;
            TextView tvOutletName = ViewBindings.findChildViewById(rootView, id);
            if (tvOutletName == null) {
                break missingId;
            }
            id = R.id.tvPaymentMode;
            TextView tvPaymentMode = ViewBindings.findChildViewById(rootView, id);
            if (tvPaymentMode == null) {
                break missingId;
            }
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }
            id = R.id.tvTotalAmount;
            TextView tvTotalAmount = ViewBindings.findChildViewById(rootView, id);
            if (tvTotalAmount == null) {
                break missingId;
            }
            // Only reached when all sixteen checks passed; a root that is not a ScrollView still
            // fails here, with a ClassCastException rather than the missing-view error.
            return new ActivityOrderDetailBinding((ScrollView) rootView, btnCall, cardItems, cardNotes, cardPayment,
                    tvCustomerAddress, tvCustomerName, tvCustomerPhone, tvItems, tvNotes, tvOrderId, tvOrderTime,
                    tvOutletAddress, tvOutletName, tvPaymentMode, tvStatus, tvTotalAmount);
        }
        // Converts the last attempted ID to its resource name, so the exception text identifies
        // the absent view by name rather than by number. In the tvNotes example above, the message
        // names tvNotes.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
