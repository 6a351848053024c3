/*
 * Feeds a RecyclerView with one image row per ExclusiveThemeData entry: each row inflates
 * exclusive_theme_preview, and binding sets its image to the entry's resourceId.
 */
package com.template.tmac.customApp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.template.tmac.customApp.helpers.ExclusiveThemeData;
import com.template.tmac.launcher3.R;

import java.util.ArrayList;

public class ExclusiveThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    Activity activity;
    /**
     * The caller's list, held by reference; its size drives getItemCount, so the caller must
     * notify the adapter after changing it before the list redraws.
     */
    ArrayList<ExclusiveThemeData> listOfExclusiveThemesData;

    public ExclusiveThemesAdapter(Activity activity, ArrayList<ExclusiveThemeData> listOfExclusiveThemesResources){
        this.activity = activity;
        this.listOfExclusiveThemesData = listOfExclusiveThemesResources;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.exclusive_theme_preview,parent, false);
        return new ViewHolderItem(v);
    }

    /**
     * Casts without a check, so every holder must come from onCreateViewHolder, which only ever
     * builds ViewHolderItem.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderItem)holder).exclusiveThemePreview.setImageResource(listOfExclusiveThemesData.get(position).resourceId);
    }

    @Override
    public int getItemCount() {
        return listOfExclusiveThemesData.size();
    }
}
