/*
 * Gives typed access to the views of the item_order_group layout, whose root is a card holding
 * text fields, two Material buttons, two plain views and two linear layouts. A caller either
 * inflates the layout through one of the inflate methods or hands an existing view to bind. Both
 * routes end in bind, which finds each required child by ID and passes them all to the private
 * constructor. The resulting object holds only final references, so it keeps no state beyond the
 * view tree it was built from. If any child is missing, bind throws an exception naming that ID
 * rather than returning a partly filled binding.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.deliveryboyapplication.R;
import com.google.android.material.button.MaterialButton;

/**
 * Each instance belongs to one card's view tree, and holding the instance keeps that whole tree
 * reachable.
 */
public final class ItemOrderGroupBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object as cardView, because bind casts the one root view for
   * both.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView billNoteText;

  @NonNull
  public final MaterialButton btnMarkDelivered;

  @NonNull
  public final MaterialButton btnMarkPickedUp;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView customerAddressText;

  @NonNull
  public final TextView customerNameText;

  @NonNull
  public final TextView customerPhoneText;

  /**
   * Declared as a plain View, so without a cast only View methods such as visibility or background
   * are available here and on statusBar.
   */
  @NonNull
  public final View dividerView;

  @NonNull
  public final TextView elapsedTimeText;

  @NonNull
  public final LinearLayout itemCountRow;

  @NonNull
  public final TextView itemCountText;

  @NonNull
  public final TextView itemsLabelText;

  @NonNull
  public final TextView orderCountBadge;

  @NonNull
  public final TextView orderItemsText;

  @NonNull
  public final TextView orderStatusText;

  @NonNull
  public final TextView outletLocationText;

  @NonNull
  public final TextView outletNameText;

  @NonNull
  public final LinearLayout outletSection;

  @NonNull
  public final TextView payModeText;

  @NonNull
  public final TextView paymentPendingBar;

  @NonNull
  public final View statusBar;

  @NonNull
  public final TextView timestampText;

  @NonNull
  public final TextView totalAmountText;

  /**
   * Private, so within this class only bind creates instances, and it does so only after every
   * lookup has returned non-null, which the NonNull marks on the parameters rely on.
   */
  private ItemOrderGroupBinding(@NonNull CardView rootView, @NonNull TextView billNoteText,
      @NonNull MaterialButton btnMarkDelivered, @NonNull MaterialButton btnMarkPickedUp,
      @NonNull CardView cardView, @NonNull TextView customerAddressText,
      @NonNull TextView customerNameText, @NonNull TextView customerPhoneText,
      @NonNull View dividerView, @NonNull TextView elapsedTimeText,
      @NonNull LinearLayout itemCountRow, @NonNull TextView itemCountText,
      @NonNull TextView itemsLabelText, @NonNull TextView orderCountBadge,
      @NonNull TextView orderItemsText, @NonNull TextView orderStatusText,
      @NonNull TextView outletLocationText, @NonNull TextView outletNameText,
      @NonNull LinearLayout outletSection, @NonNull TextView payModeText,
      @NonNull TextView paymentPendingBar, @NonNull View statusBar, @NonNull TextView timestampText,
      @NonNull TextView totalAmountText) {
    this.rootView = rootView;
    this.billNoteText = billNoteText;
    this.btnMarkDelivered = btnMarkDelivered;
    this.btnMarkPickedUp = btnMarkPickedUp;
    this.cardView = cardView;
    this.customerAddressText = customerAddressText;
    this.customerNameText = customerNameText;
    this.customerPhoneText = customerPhoneText;
    this.dividerView = dividerView;
    this.elapsedTimeText = elapsedTimeText;
    this.itemCountRow = itemCountRow;
    this.itemCountText = itemCountText;
    this.itemsLabelText = itemsLabelText;
    this.orderCountBadge = orderCountBadge;
    this.orderItemsText = orderItemsText;
    this.orderStatusText = orderStatusText;
    this.outletLocationText = outletLocationText;
    this.outletNameText = outletNameText;
    this.outletSection = outletSection;
    this.payModeText = payModeText;
    this.paymentPendingBar = paymentPendingBar;
    this.statusBar = statusBar;
    this.timestampText = timestampText;
    this.totalAmountText = totalAmountText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // Gives the card itself, not any parent it was added to, so callers adding it to a container
    // should use this value.
    return rootView;
  }

  @NonNull
  public static ItemOrderGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no container to build layout params from and the
    // root's layout attributes are not applied until a later parent supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that the returned View is the card and not the
    // parent, which bind depends on; the parent is still used to create matching layout params.
    View root = inflater.inflate(R.layout.item_order_group, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderGroupBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it still names exactly the view
    // that was not found.
    int id;
    // Lookups run in a fixed order, and the first null result leaves this labeled block for the
    // exception below, so IDs after it are never searched. A view found under the right ID but of
    // another type instead fails its assignment with a ClassCastException.
    missingId: {
      id = R.id.billNoteText;
      // findChildViewById searches the children of rootView and their descendants but not rootView
      // itself, which is why the card is never looked up by ID.
      TextView billNoteText = ViewBindings.findChildViewById(rootView, id);
      if (billNoteText == null) {
        break missingId;
      }

      id = R.id.btnMarkDelivered;
      MaterialButton btnMarkDelivered = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkDelivered == null) {
        break missingId;
      }

      id = R.id.btnMarkPickedUp;
      MaterialButton btnMarkPickedUp = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkPickedUp == null) {
        break missingId;
      }

      // The root is reused as cardView instead of being searched for; if bind is given a view that
      // is not a CardView, this cast throws ClassCastException and the remaining lookups never
      // run.
      CardView cardView = (CardView) rootView;

      id = R.id.customerAddressText;
      TextView customerAddressText = ViewBindings.findChildViewById(rootView, id);
      if (customerAddressText == null) {
        break missingId;
      }

      id = R.id.customerNameText;
      TextView customerNameText = ViewBindings.findChildViewById(rootView, id);
      if (customerNameText == null) {
        break missingId;
      }

      id = R.id.customerPhoneText;
      TextView customerPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (customerPhoneText == null) {
        break missingId;
      }

      id = R.id.dividerView;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.elapsedTimeText;
      TextView elapsedTimeText = ViewBindings.findChildViewById(rootView, id);
      if (elapsedTimeText == null) {
        break missingId;
      }

      id = R.id.itemCountRow;
      LinearLayout itemCountRow = ViewBindings.findChildViewById(rootView, id);
      if (itemCountRow == null) {
        break missingId;
      }

      id = R.id.itemCountText;
      TextView itemCountText = ViewBindings.findChildViewById(rootView, id);
      if (itemCountText == null) {
        break missingId;
      }

      id = R.id.itemsLabelText;
      TextView itemsLabelText = ViewBindings.findChildViewById(rootView, id);
      if (itemsLabelText == null) {
        break missingId;
      }

      id = R.id.orderCountBadge;
      TextView orderCountBadge = ViewBindings.findChildViewById(rootView, id);
      if (orderCountBadge == null) {
        break missingId;
      }

      id = R.id.orderItemsText;
      TextView orderItemsText = ViewBindings.findChildViewById(rootView, id);
      if (orderItemsText == null) {
        break missingId;
      }

      id = R.id.orderStatusText;
      TextView orderStatusText = ViewBindings.findChildViewById(rootView, id);
      if (orderStatusText == null) {
        break missingId;
      }

      id = R.id.outletLocationText;
      TextView outletLocationText = ViewBindings.findChildViewById(rootView, id);
      if (outletLocationText == null) {
        break missingId;
      }

      id = R.id.outletNameText;
      TextView outletNameText = ViewBindings.findChildViewById(rootView, id);
      if (outletNameText == null) {
        break missingId;
      }

      id = R.id.outletSection;
      LinearLayout outletSection = ViewBindings.findChildViewById(rootView, id);
      if (outletSection == null) {
        break missingId;
      }

      id = R.id.payModeText;
      TextView payModeText = ViewBindings.findChildViewById(rootView, id);
      if (payModeText == null) {
        break missingId;
      }

      id = R.id.paymentPendingBar;
      TextView paymentPendingBar = ViewBindings.findChildViewById(rootView, id);
      if (paymentPendingBar == null) {
        break missingId;
      }

      id = R.id.statusBar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.timestampText;
      TextView timestampText = ViewBindings.findChildViewById(rootView, id);
      if (timestampText == null) {
        break missingId;
      }

      id = R.id.totalAmountText;
      TextView totalAmountText = ViewBindings.findChildViewById(rootView, id);
      if (totalAmountText == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded; the root goes in twice, once as
      // rootView and once as cardView.
      return new ItemOrderGroupBinding((CardView) rootView, billNoteText, btnMarkDelivered,
          btnMarkPickedUp, cardView, customerAddressText, customerNameText, customerPhoneText,
          dividerView, elapsedTimeText, itemCountRow, itemCountText, itemsLabelText,
          orderCountBadge, orderItemsText, orderStatusText, outletLocationText, outletNameText,
          outletSection, payModeText, paymentPendingBar, statusBar, timestampText, totalAmountText);
    }
    // Reached only through a break. For example, if orderCountBadge is absent, id still equals
    // R.id.orderCountBadge, and getResourceName turns it into its full package, type and entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
