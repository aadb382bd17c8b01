// Stand-in for Google Play Billing: the API that the plugin calls, and no more, answered by
// the in-memory Play store in PlayStore.kt. Params double as their own builders.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String)

internal val OK_RESULT = BillingResult(BillingClient.BillingResponseCode.OK, "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    /**
     * Here this always reports OK at once on the caller's thread; Play Billing first connects to
     * the Play service and calls back later, possibly with an error.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(OK_RESULT)

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(OK_RESULT, PlayStore.purchases(params.productType))

    /** The flow ends at once: unpaid, as the user cancelling it, unless a test made it pay. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = PlayStore.checkout(params.productDetailsParamsList[0].productDetails.productId)
        if (purchase == null) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null)
        } else {
            listener.onPurchasesUpdated(OK_RESULT, listOf(purchase))
        }
        // The purchases listener has already run when this returns; in Play Billing it runs later,
        // after the purchase screen closes.
        return OK_RESULT
    }

    /**
     * Here the listener is called synchronously, where Play Billing answers only after a round
     * trip to the Play service.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(PlayStore.acknowledge(params.purchaseToken))

    companion object {
        // The context is ignored here; Play Billing binds to the Play service through it.
        fun newBuilder(context: Context) = Builder()
    }
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(OK_RESULT, PlayStore.details(params.productList))

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(OK_RESULT, PlayStore.purchases(params.productType))

suspend fun BillingClient.consumePurchase(params: ConsumeParams) =
    ConsumeResult(PlayStore.consume(params.purchaseToken), params.purchaseToken)

class Purchase(val products: List<String>, val orderId: String?, val purchaseToken: String, internal val productType: String) {
    /**
     * Always PURCHASED here; in Play Billing a purchase can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    @Volatile var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val formattedPrice: String, val priceCurrencyCode: String, val priceAmountMicros: Long)

    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String, val priceAmountMicros: Long)
}

class QueryProductDetailsParams private constructor() {
    lateinit var productList: List<Product>
        private set

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = this

    class Product private constructor() {
        lateinit var productId: String
            private set
        lateinit var productType: String
            private set

        fun setProductId(productId: String) = apply { this.productId = productId }

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams private constructor() {
    lateinit var productType: String
        private set

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class BillingFlowParams private constructor() {
    lateinit var productDetailsParamsList: List<ProductDetailsParams>
        private set

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun build() = this

    class ProductDetailsParams private constructor() {
        lateinit var productDetails: ProductDetails
            private set
        var offerToken: String? = null
            private set

        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

        fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }

        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class ConsumeParams private constructor() {
    lateinit var purchaseToken: String
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = this

    companion object {
        fun newBuilder() = ConsumeParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    lateinit var purchaseToken: String
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}
