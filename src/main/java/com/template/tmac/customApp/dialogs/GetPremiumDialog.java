/*
 * Frameless full-screen fragment dialog that shows a premium offer with a price from its
 * arguments. The buy button logs an event, tells the host activity (which must implement
 * IOnGetPremiumClicked), then closes; the background and the close button only close it.
 */
package com.template.tmac.customApp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.template.tmac.SLApplication;
import com.template.tmac.launcher3.R;

public class GetPremiumDialog extends DialogFragment {
    public static final String TAG = "FullScreenDialog";

    IOnGetPremiumClicked listener;
    /**
     * Default price text; the inAppPrice argument replaces it, or sets it to null if the arguments
     * lack that key.
     */
    String inAppPriceToShow = "2.99$";

    public interface IOnGetPremiumClicked {
        void onGetPremiumClicked();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME leaves all drawing to the custom theme and layout.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyleForGetPremium);
        if (getArguments() != null) {
            inAppPriceToShow = getArguments().getString("inAppPrice");
        }
        listener = (IOnGetPremiumClicked) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = getActivity().getLayoutInflater().inflate(R.layout.new_get_premium_dialog, container, false);

        // Despite its id, this view shows the price.
        TextView textInAppPrice = root.findViewById(R.id.textBuyGetPremium);
        textInAppPrice.setText(inAppPriceToShow);

        root.findViewById(R.id.btnBuyPremium).setOnClickListener(v -> {
            SLApplication.Companion.logAnalyticEvent(requireContext(), "gp_Buy");
            // Null only when no host activity was present in onCreate; dismissal happens
            // regardless.
            if (listener != null) {
                listener.onGetPremiumClicked();
            }
            dismiss();
        });

        // Avoid dialog dismissing when click on GetPremium popup
        root.findViewById(R.id.imageGetPremiumHolder).setOnTouchListener((v, event) -> true);

        // A tap on the surrounding background closes the dialog without telling the listener.
        root.findViewById(R.id.imageBackgroundForCancel).setOnClickListener(v -> {
            dismiss();
        });

        root.findViewById(R.id.buttonClose).setOnClickListener(v -> {
            dismiss();
        });
        return root;
    }
}
