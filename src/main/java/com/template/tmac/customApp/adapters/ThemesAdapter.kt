/*
 * Binds a mixed list of theme entries and other objects into a RecyclerView through
 * AdManagerAdapter, which gets the same list along with the native-ad view ids, placement and
 * loading time. Entries of type ThemeInfo become theme rows, and anything else is reported as an
 * ad row. Each theme row shows a name, a thumbnail, lock icons chosen from StatusInfo and a
 * selected marker, and stores its theme index as the view tag. Clicks read that tag and pass the
 * theme index, not the adapter position, to IThemeAdapter.
 */
package com.template.tmac.customApp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ads.admanager.AdManagerAdapter
import com.bumptech.glide.Glide
import com.template.tmac.customApp.helpers.FontTextView
import com.template.tmac.customApp.helpers.StatusInfo
import com.template.tmac.customApp.interfaces.IThemeAdapter
import com.template.tmac.customApp.ui.ThemeActivity
import com.template.tmac.launcher3.R

/**
 * currentSelected is compared with theme indexes, not list positions. listOfThemes is the same
 * list handed to the base adapter.
 */
class ThemesAdapter(
    private val iThemeAdapter: IThemeAdapter,
    var currentSelected: Int,
    var listOfThemes: List<Any>,
    nativeViewId: Int = -1,
    nativeContainerId: Int = -1,
    nativePlacementId: String = "native",
    nativeLoadingDuration: Long = 1200

) :
    AdManagerAdapter(
        listOfThemes,
        nativeViewId,
        nativeContainerId,
        nativePlacementId,
        nativeLoadingDuration
    ) {


    companion object {
        const val VIEW_TYPE_AD = 0
        const val VIEW_TYPE_THEME = 2
        const val NATIVE_POSITION = 8
    }


    /**
     * Inflates item_theme for every viewType it receives.
     */
    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_theme, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // For example, a list of [ThemeInfo, other object, ThemeInfo] yields the types 2, 0, 2.
        return if (listOfThemes[position] is ThemeActivity.ThemeInfo)
            VIEW_TYPE_THEME
        else
            VIEW_TYPE_AD
    }


    override fun bind(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // Only theme rows are filled here; other rows are left as they are.
        if (getItemViewType(position) == VIEW_TYPE_THEME) {

            val itemView = viewHolder.itemView

            val themeInfo = listOfThemes[position] as ThemeActivity.ThemeInfo

            val themeIndex = themeInfo.themeIndex

            // MyViewHolder's click listener reads this tag, so it must be set before the row can
            // be clicked.
            itemView.tag = themeIndex

            itemView.findViewById<FontTextView>(R.id.txtThemeName).text =
                themeInfo.themeName


            // The loading drawable shows until Glide has loaded the thumbnail resource.
            Glide.with(itemView.context)
                .load(themeInfo.themeThumbResourceId)
                .placeholder(R.drawable.loading).into(itemView.findViewById<ImageView>(R.id.imgTheme)) //load thumbnail of theme


            // show lock icon for non-unlocked themes, and selected icon for current selected
            if (StatusInfo.instance.areAllItemsUnlocked(itemView.context)) {
                // The checks run from broadest to narrowest: a global unlock hides both locks
                // before any per-theme or exclusive status is consulted.
                itemView.findViewById<ImageView>(R.id.imgThemeLocked).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.imgThemeLockedExclusive).visibility =
                    View.GONE
            } else
            // if not unlocked all
                if (StatusInfo.instance.isUnlockedTheme(itemView.context, themeIndex)) // and current theme is unlocked individually
                {
                    // remove lock from current theme
                    itemView.findViewById<ImageView>(R.id.imgThemeLocked).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.imgThemeLockedExclusive).visibility =
                        View.GONE
                } else//current theme is not unlocked individually
                    if (StatusInfo.instance.isExclusiveTheme(
                            themeIndex
                        )
                    )//if theme is exclusive, remove the normal lock and decide on the exclusive lock icon
                    {
                        // Exclusive themes never show the normal lock; only the exclusive lock
                        // depends on whether exclusive items are unlocked.
                        itemView.findViewById<ImageView>(R.id.imgThemeLocked).visibility = View.GONE
                        if (StatusInfo.instance.areExclusiveItemsUnlocked(itemView.context)) //if exclusive are unlocked, then remove exclusive lock icon
                            itemView.findViewById<ImageView>(R.id.imgThemeLockedExclusive).visibility =
                                View.GONE
                        else   //if exclusive are not unlocked, show exclusive lock icon
                            itemView.findViewById<ImageView>(R.id.imgThemeLockedExclusive).visibility =
                                View.VISIBLE
                    } else { //if theme is not exclusive, show normal lock and remove exclusive lock icon
                        // An ordinary theme that is still locked shows the normal lock only.
                        itemView.findViewById<ImageView>(R.id.imgThemeLocked).visibility =
                            View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.imgThemeLockedExclusive).visibility =
                            View.GONE
                    }



            //show if the current active theme
            itemView.findViewById<ImageView>(R.id.imgThemeSelected).visibility =
                if (themeIndex == currentSelected) View.VISIBLE else View.GONE

        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        super.onBindViewHolder(viewHolder, position)
    }






    fun setUnlockValue(value: Boolean, position: Int){
        // Redraws the row one past the given position, so callers pass an index one lower than the
        // row they want refreshed.
        notifyItemChanged(position + 1)


    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The tag holds the theme index set in bind, and the cast relies on bind having
                // run for this row.
                iThemeAdapter.onThemeAdapterItemClicked(it.tag as Int)
            }

        }
    }







}
