// Stand-in for the ad SDK's RecyclerView adapter (not the real SDK): native-ad rows for AdManagerAdapterItem entries, other rows to the subclass.
package com.ads.admanager

import android.app.Activity
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ads.commonmanagers.listeners.INativeListener

abstract class AdManagerAdapter(
    private val list: List<Any>,
    private val nativeViewId: Int,
    private val nativeContainerId: Int,
    private val nativePlacementId: String,
    nativeLoadingDuration: Long
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class AdManagerAdapterItem {
        object NativeAdItem : AdManagerAdapterItem()
    }

    private class AdViewHolder(row: ViewGroup) : RecyclerView.ViewHolder(row)

    abstract fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun bind(viewHolder: RecyclerView.ViewHolder, position: Int)

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = if (list[position] is AdManagerAdapterItem) -1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // A view type is an ad row's when (the possibly overridden) getItemViewType gives it to an ad item.
        if (list.indices.any { list[it] is AdManagerAdapterItem && getItemViewType(it) == viewType })
            return AdViewHolder(inflater.inflate(nativeContainerId, parent, false) as ViewGroup)
        return createViewHolder(inflater, parent, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (list[position] !is AdManagerAdapterItem) return bind(viewHolder, position)
        val row = viewHolder.itemView as ViewGroup
        if (row.childCount > 0) return
        var context = row.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        AdManager.loadNativeAd(context, nativePlacementId, row, nativeViewId, object : INativeListener {
            override fun onNativeReady(numberOfAds: Int) {}
            override fun onNativeNotReady() {}
        })
    }
}
