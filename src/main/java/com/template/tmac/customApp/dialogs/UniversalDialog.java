/*
 * Non-cancelable yes/no dialog showing a caller-supplied title; each button reports its own view
 * id to an OnDialogClickInterface and then closes the dialog.
 */
package com.template.tmac.customApp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.template.tmac.customApp.interfaces.OnDialogClickInterface;
import com.template.tmac.launcher3.R;

import java.util.Objects;

public class UniversalDialog extends Dialog {

    private Context mContext;
    private OnDialogClickInterface mOnDialogClickInterface;
    /**
     * Applied to the title view once, in onCreate.
     */
    private String tittle;

    public UniversalDialog(@NonNull Context context, OnDialogClickInterface onDialogClickInterface, String tittle) {
        super(context);

        mOnDialogClickInterface = onDialogClickInterface;
        this.tittle = tittle;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested first because it must come before setContentView.
        setContentView(R.layout.dialog_universal);
        try {
            // A transparent window background lets the layout's own shape show; a null window is
            // caught and logged.
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Back presses and outside touches do nothing, so only the two buttons close the dialog.
        setCancelable(false);

        TextView txtDialogUniversalTittle = findViewById(R.id.txtDialogUniversalTittle);
        txtDialogUniversalTittle.setText(tittle);

        findViewById(R.id.btnDialogUniversalYes).setOnClickListener(v -> {
            // The callback gets the button id, so one handler can serve both answers; it must be
            // non-null.
            mOnDialogClickInterface.onDialogItemClick(R.id.btnDialogUniversalYes);
             dismiss();
        });

        findViewById(R.id.btnDialogUniversalNo).setOnClickListener(v -> {
            mOnDialogClickInterface.onDialogItemClick(R.id.btnDialogUniversalNo);
            dismiss();
        });
    }
}
