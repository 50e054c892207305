/*
 * Gives OtpVerificationActivity typed references to its root and six views. The inflate overloads
 * create the layout without attaching it, add it to a parent only on request, then hand it to
 * bind. bind looks up each view by id in a fixed order and stops at the first one missing. It
 * throws a NullPointerException naming that view's resource, so a layout lacking any of the six
 * fails at once, not at first use.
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

/**
 * Binding for activity_otp_verification, whose root is a LinearLayout.
 */
public final class ActivityOtpVerificationBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnVerifyOtp;

    public final TextInputEditText etOtpInput;

    public final ProgressBar progressBar;

    public final TextView tvError;

    public final TextView tvPhoneNumber;

    public final TextView tvResendOtp;

    private ActivityOtpVerificationBinding(LinearLayout rootView, MaterialButton btnVerifyOtp, TextInputEditText etOtpInput, ProgressBar progressBar, TextView tvError, TextView tvPhoneNumber, TextView tvResendOtp) {
        this.rootView = rootView;
        this.btnVerifyOtp = btnVerifyOtp;
        this.etOtpInput = etOtpInput;
        this.progressBar = progressBar;
        this.tvError = tvError;
        this.tvPhoneNumber = tvPhoneNumber;
        this.tvResendOtp = tvResendOtp;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityOtpVerificationBinding inflate(LayoutInflater inflater) {
        // Without a parent, the root's own layout_ attributes have nothing to apply to.
        return inflate(inflater, null, false);
    }

    public static ActivityOtpVerificationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets matching layout params. It is attached by
        // addView alone, and only when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_otp_verification, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityOtpVerificationBinding bind(View rootView) {
        int id;
        // Each lookup sets id before searching, so a break leaves id holding the missing view's id
        // for the message below.
        missingId: {
            id = R.id.btnVerifyOtp;
            MaterialButton btnVerifyOtp = ViewBindings.findChildViewById(rootView, id);
            if (btnVerifyOtp == null) {
                break missingId;
            }
            id = R.id.etOtpInput;
            TextInputEditText etOtpInput = ViewBindings.findChildViewById(rootView, id);
            if (etOtpInput == null) {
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
            id = R.id.tvPhoneNumber;
            TextView tvPhoneNumber = ViewBindings.findChildViewById(rootView, id);
            if (tvPhoneNumber == null) {
                break missingId;
            }
            id = R.id.tvResendOtp;
            TextView tvResendOtp = ViewBindings.findChildViewById(rootView, id);
            if (tvResendOtp == null) {
                break missingId;
            }
            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityOtpVerificationBinding((LinearLayout) rootView, btnVerifyOtp, etOtpInput, progressBar,
                    tvError, tvPhoneNumber, tvResendOtp);
        }
        // getResourceName gives the full package:type/name form, for example R.id.tvError as its
        // qualified name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
