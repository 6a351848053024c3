// Stand-in for the maker's billing helper (not the real helper): a store with a priced catalogue that answers every purchase unpaid (USER_CANCELED).
package com.seltaLia

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

object InAppHelper {

    interface InAppHelperInterface {
        fun onPurchaseInApp(productId: String?, status: Int, purchase: Purchase?, quantity: Int, currency: String, amount: Double)
        fun onBillingClientLoadFinished(areSubscriptionsSupported: Boolean, numberOfPurchasedSubscriptions: Int)
        fun onQuerySkuDetails(skuDetails: ArrayList<IApp?>?, newVersion: Int) {}
        fun onQueryProductDetails(iAppsWithProductDetails: ArrayList<IApp?>?, newVersion: Int) {}
        fun onSubscriptionProblem(message: String?, requestCode: Int) {}
    }

    private val inApps = listOf(
        IApp("com.smooth_launcher.exclusive_themes", "$2.99"),
        IApp("com.smooth_launcher.remove_ads", "$1.99"),
        IApp("removeads", "$4.99")
    )
    private var listener: InAppHelperInterface? = null

    fun resume(activity: Activity, listener: InAppHelperInterface, a: Boolean, b: Boolean) {
        this.listener = listener
        listener.onBillingClientLoadFinished(false, 0)
    }

    fun buyInApp(activity: Activity, productId: String) {
        listener?.onPurchaseInApp(productId, BillingClient.BillingResponseCode.USER_CANCELED, null, 0, "", 0.0)
    }

    fun getInAppsList() = inApps

    fun resetNonConsuambleInapp() {}

    fun destroy() {
        listener = null
    }
}
