/*
 * Full-screen, non-cancelable plain dialog that asks a yes/no question about a reward video and
 * reports the clicked view id to an IOnRewardVideoClick callback before closing.
 */
package com.template.tmac.customApp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.template.tmac.launcher3.R;

import java.util.Objects;

public class RewardVideoDialog extends Dialog {

    /**
     * Must be non-null before any button is clicked, since clicks call it without a check.
     */
    public IOnRewardVideoClick iOnRewardVideoClick;
    private final Typeface typeface;

    public interface IOnRewardVideoClick {
        void onRewardVideoDialogItemClick(int id);
    }

    public RewardVideoDialog(@NonNull Context context, IOnRewardVideoClick onRewardVideoClick) {
        super(context);

        iOnRewardVideoClick = onRewardVideoClick;
        this.typeface = ResourcesCompat.getFont(context, R.font.montserrat_semibold);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(R.layout.new_dialog_reward_video);
        try {
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Blocks cancel by back press or outside touch; onBackPressed below still closes the
        // dialog.
        setCancelable(false);

        findViewById(R.id.txtDialogYes).setOnClickListener(v -> {
            // Passing the view id lets one callback tell Yes from No.
            iOnRewardVideoClick.onRewardVideoDialogItemClick(R.id.txtDialogYes);
            dismiss();
        });

        findViewById(R.id.txtDialogNo).setOnClickListener(v -> {
            iOnRewardVideoClick.onRewardVideoDialogItemClick(R.id.txtDialogNo);
            dismiss();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // With cancel disabled, super does nothing here, so this dismiss closes the dialog without
        // any callback.
        dismiss();
    }

}
