/*
 * Wraps the login layout's root LinearLayout and four of its child views (the send button, phone
 * field, progress bar and error text) as typed final fields, so callers do not repeat ID lookups.
 * Both inflate overloads end in bind. bind resolves each child by ID in a fixed order, then either
 * builds the holder or throws an exception naming the first view it could not find.
 */
package com.example.deliveryboyapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.deliveryboyapplication.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {

    /**
     * getRoot returns this; bind casts the root it is given to LinearLayout, so a layout with any
     * other root type fails there with a ClassCastException.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnSendOtp;

    public final TextInputEditText etPhoneNumber;

    public final ProgressBar progressBar;

    public final TextView tvError;

    private ActivityLoginBinding(LinearLayout rootView, MaterialButton btnSendOtp, TextInputEditText etPhoneNumber, ProgressBar progressBar, TextView tvError) {
        this.rootView = rootView;
        this.btnSendOtp = btnSendOtp;
        this.etPhoneNumber = etPhoneNumber;
        this.progressBar = progressBar;
        this.tvError = tvError;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and false, so the returned root is detached and gets no layout params from
     * a parent.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is always false here, while parent is still passed so that layout params can be
     * built from it; attaching is then done by hand. If attachToParent is true, parent must not be
     * null, or the addView call fails.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id always holds the ID currently being checked, so breaking out of the labeled block leaves
     * it pointing at the first missing view.
     */
    public static ActivityLoginBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnSendOtp;
            MaterialButton btnSendOtp = ViewBindings.findChildViewById(rootView, id);
            if (btnSendOtp == null) {
                break missingId;
            }
            id = R.id.etPhoneNumber;
            TextInputEditText etPhoneNumber = ViewBindings.findChildViewById(rootView, id);
            if (etPhoneNumber == null) {
                break missingId;
            }
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.tvError;
            TextView tvError = ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) {
                break missingId;
            }
            return new ActivityLoginBinding((LinearLayout) rootView, btnSendOtp, etPhoneNumber, progressBar, tvError);
        }
        // Example: if etPhoneNumber is absent, id equals R.id.etPhoneNumber here, so the message
        // carries that resource name, and progressBar and tvError are never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
