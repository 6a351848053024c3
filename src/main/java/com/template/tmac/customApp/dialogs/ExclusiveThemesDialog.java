/*
 * Full-screen dialog fragment that advertises exclusive themes. In onCreate it fills a list from
 * drawable resources by reflection; it then shows them in a RecyclerView beside a price taken from
 * the arguments, and scrolls the list half a second after the view exists. Buy and No thanks
 * clicks go to the host activity, which must implement IOnExclusiveThemes, and both clicks dismiss
 * the dialog.
 */
package com.template.tmac.customApp.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.template.tmac.SLApplication;
import com.template.tmac.customApp.adapters.ExclusiveThemesAdapter;
import com.template.tmac.customApp.adapters.LayoutManagerWithCustomScrollAnimation;
import com.template.tmac.customApp.adapters.VerticalSpaceItemDecoration;
import com.template.tmac.customApp.helpers.ExclusiveThemeData;
import com.template.tmac.launcher3.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ExclusiveThemesDialog extends DialogFragment {
    public static final String TAG = "ExclusiveThemesDialog";

    IOnExclusiveThemes listener;
    /**
     * Shown when no arguments are given; arguments without an inAppPrice key make it null.
     */
    String inAppPriceToShow = "2.99$";
    /**
     * -1 means no previous theme, so No thanks reports nothing; an arguments bundle without
     * selectedThemeID gives 0 instead.
     */
    Integer selectedThemePosition = -1;
    TextView txtInAppPrice, txtOneTimePurchase, txtTitle, txtBuyExclusiveThemes, txtNoThanks;
    RecyclerView rvExclusiveThemesPreview;
    ExclusiveThemesAdapter exclusiveThemesAdapter;
    ImageView btnBuyExclusiveThemes;
    LayoutManagerWithCustomScrollAnimation layoutManagerWithCustomScrollAnimation;

    ArrayList<ExclusiveThemeData> listOfExclusiveThemes = new ArrayList<>();

    public interface IOnExclusiveThemes {
        void onExclusiveThemesBuyClicked();
        void onExclusiveThemesNoThanksClicked(int previouslySelectedTheme);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        if (getArguments() != null) {
            inAppPriceToShow = getArguments().getString("inAppPrice");
            selectedThemePosition = getArguments().getInt("selectedThemeID");
        }
        // Throws ClassCastException if the host activity does not implement IOnExclusiveThemes.
        listener = (IOnExclusiveThemes) getActivity();

        // Runs here, before onCreateView builds the adapter, so the list is already full at first
        // bind.
        prepareExclusiveThemesDataForDisplay();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent background and zero dim let the layout draw the whole look over the
        // screen.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.0f);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_exclusive_themes, container,false);

        btnBuyExclusiveThemes = view.findViewById(R.id.btnBuyExclusiveThemes);
        txtBuyExclusiveThemes = view.findViewById(R.id.txtBuyExclusiveTheme);
        txtNoThanks = view.findViewById(R.id.txtNoThanks);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtInAppPrice = view.findViewById(R.id.txtInAppPrice);
        txtOneTimePurchase = view.findViewById(R.id.txtOneTimePurchase);
        rvExclusiveThemesPreview = view.findViewById(R.id.rvExclusiveThemesPreview);

        txtInAppPrice.setText(inAppPriceToShow);
        txtOneTimePurchase.setText(" / "+ getString(R.string.exclusive_themes_dialog_price_sufix));

        exclusiveThemesAdapter = new ExclusiveThemesAdapter(getActivity(), listOfExclusiveThemes);
        rvExclusiveThemesPreview.addItemDecoration(new VerticalSpaceItemDecoration());
        // The RecyclerView's size does not depend on its contents, so adapter changes need not
        // remeasure it.
        rvExclusiveThemesPreview.setHasFixedSize(true);
        rvExclusiveThemesPreview.setAdapter(exclusiveThemesAdapter);

        layoutManagerWithCustomScrollAnimation = new LayoutManagerWithCustomScrollAnimation(getContext());
        rvExclusiveThemesPreview.setLayoutManager(layoutManagerWithCustomScrollAnimation);

        btnBuyExclusiveThemes.setOnClickListener(v -> {
            // The analytics event is logged before the host is told; dismiss runs even without a
            // listener.
            SLApplication.Companion.logAnalyticEvent(requireContext(), "et_Buy");
            if (listener != null) {
                listener.onExclusiveThemesBuyClicked();
            }
            dismiss();
        });

        txtNoThanks.setOnClickListener(v -> {
            // Only reports back when a previous theme position was passed in; the dialog closes
            // either way.
            if (listener != null && selectedThemePosition >= 0) {
                listener.onExclusiveThemesNoThanksClicked(selectedThemePosition);
            }
            dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Waits 500 ms so the first layout has placed rows before visible positions are read.
        // Example: with 10 items, first fully visible 0 and last visible 1, 10 > 3, so it scrolls
        // to 4; with 3 items, 3 > 3 fails, so it scrolls to 3 / 2 = 1.
        rvExclusiveThemesPreview.postDelayed(() -> {
            rvExclusiveThemesPreview.smoothScrollToPosition(
                    exclusiveThemesAdapter.getItemCount() > (layoutManagerWithCustomScrollAnimation.findFirstCompletelyVisibleItemPosition()+ 3)
                            ? (layoutManagerWithCustomScrollAnimation.findLastVisibleItemPosition()+ 3)
                            : (exclusiveThemesAdapter.getItemCount() / 2));
        }, 500);
    }

    /**
     * Gathers each R.drawable field whose name contains exclusive_theme and resolves its id by
     * name. It then sorts by the number after the first 16 characters, highest first:
     * exclusive_theme_12 and exclusive_theme_3 give 12 and 3, so 12 comes first. Any non-digit
     * after index 16 throws NumberFormatException.
     */
    private void prepareExclusiveThemesDataForDisplay() {
        // Load drawables whose name contains exclusive_theme
        Field[] fields = R.drawable.class.getFields();
        for (Field field : fields) {
            if (field.getName().contains("exclusive_theme")) {
                // getIdentifier returns 0 when this package has no drawable with that name, and
                // that row then shows no image.
                listOfExclusiveThemes.add(new ExclusiveThemeData(field.getName(),getResources().getIdentifier(field.getName(), "drawable", getContext().getPackageName())));
            }
        }
        // Reverse order of files for display
        Collections.sort(listOfExclusiveThemes, (o1, o2) -> (Integer.parseInt(o2.resourceName.substring(16)) - Integer.parseInt(o1.resourceName.substring(16))));
    }
}
