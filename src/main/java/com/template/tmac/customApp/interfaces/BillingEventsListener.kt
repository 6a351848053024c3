/*
 * Callback contract that billing code uses to report SKU detail query results and three
 * purchase-related processing hooks.
 */
package com.template.tmac.customApp.interfaces

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

interface BillingEventsListener {
    fun mayProcessExclusiveThemes()
    fun mayProcessPaidPremium()
    fun mayProcessRemoveAds()
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}
