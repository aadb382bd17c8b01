/*
 * Bridges a Flutter method channel to the Google Play Billing client: product lookup, purchase
 * launch, restore and per-product receipt checks, plus weekly price formatting and a device id.
 * Calls arrive in onMethodCall, which sorts product ids into subscription, one-time and consumable
 * lists that the billing callbacks read later. retrieveProductsInfo must run before
 * purchaseProduct, because it fills productDetails, which the purchase flow looks up. A purchase
 * reply is parked in pendingResult and answered from onPurchasesUpdated once Play reports the
 * outcome. The receipt checks answer with a map that holds either a fixed nonzero expiry value or
 * 0.0.
 */
package iap.plugin

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** IapPlugin */
class IapPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine; every later call depends on that attachment having happened
     * first.
     */
    private lateinit var channel: MethodChannel
    /**
     * Non-null only while an activity is attached; the purchase flow and getDeviceId do nothing
     * useful without it.
     */
    private var activity: Activity? = null
    private lateinit var context: Context

    /**
     * Holds the reply for the one purchase in flight, set in launchPurchaseFlow and cleared after
     * onPurchasesUpdated answers it, so a second purchase started before the first finishes
     * replaces the first reply.
     */
    private var pendingResult: Result? = null
    /**
     * Main-thread scope, so replies to Flutter are sent on the main thread while the billing calls
     * themselves are wrapped in Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Filled by the last successful retrieveProductsInfo, with subscriptions first and one-time
     * products after; launchPurchaseFlow searches it by product id.
     */
    var productDetails: List<ProductDetails> = emptyList()

    /**
     * These three lists persist between calls: retrieveProductsInfo sets them, and the restore,
     * setup and consume logic later read them to decide which product type an id belongs to.
     */
    private var subscriptionIds: List<String> = emptyList()
    private var purchaseProductIds: List<String> = emptyList()
    private var consumeProductIds: List<String> = emptyList()

    /**
     * Play delivers every purchase update here, including ones not started by this plugin.
     */
    private val purchasesListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            onPurchasesUpdated(billingResult, purchases)
        }

    /**
     * Built on first access, so context must already be set by onAttachedToEngine; the purchases
     * listener is attached at build time.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(context)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Routes a billing outcome to pendingResult: success sends product id, order id and token of
     * the first purchase; a user cancel and any other code both become isSuccess false maps,
     * differing only in the message.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null) {
            // Consuming or acknowledging runs in a coroutine, and the reply below is sent right
            // away without waiting for it.
            scope.launch {
                for (purchase in purchases) {
                    processPurchase(purchase)
                }
            }

            // Only the first product of the first purchase is reported, even when Play delivers
            // several purchases.
            pendingResult?.success(
                mapOf(
                    "isSuccess" to true,
                    "productId" to purchases[0].products[0],
                    "transactionId" to purchases[0].orderId,
                    "channel" to "Google Play",
                    "receipt_data" to purchases[0].purchaseToken
                )
            )
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // If there is no pending reply, as for purchases that were not started here, no reply
            // is sent.
            pendingResult?.let { fail(it, "user cancel") }
        } else {
            pendingResult?.let { fail(it, billingResult.debugMessage) }
        }
        // Cleared on every path so a later update cannot answer the same call twice.
        pendingResult = null
    }

    private fun logResult(billingResult: BillingResult) {
        Log.d("billing", "${billingResult.responseCode}, ${billingResult.debugMessage}")
    }

    /**
     * Failures still go through result.success, so Flutter receives a map with isSuccess false
     * rather than a platform error.
     */
    private fun fail(result: Result, message: String) {
        result.success(mapOf("isSuccess" to false, "error_msg" to message))
    }

    /**
     * Counterpart of fail, with the text under msg instead of error_msg.
     */
    private fun succeed(result: Result, message: String) {
        result.success(mapOf("isSuccess" to true, "msg" to message))
    }

    /**
     * Dispatches channel calls by name; only a missing required argument produces result.error,
     * and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "retrieveProductsInfo" -> {
                val productIds = call.argument<List<String>>("productIds")
                val purchaseIds = call.argument<List<String>>("purchaseProductIds")
                val consumeIds = call.argument<List<String>>("consumeProductIds")

                if (productIds == null) {
                    result.error("paramError", "productIds param null", null)
                    return
                }

                // Subscription ids are productIds minus purchaseIds; for example productIds [a, b,
                // c] with purchaseIds [b] gives [a, c]. Consumable ids are not removed here.
                subscriptionIds = productIds.filter { !(purchaseIds != null && purchaseIds.contains(it)) }

                // A missing list leaves the earlier value in place rather than clearing it.
                if (purchaseIds != null) {
                    purchaseProductIds = purchaseIds
                }
                if (consumeIds != null) {
                    consumeProductIds = consumeIds
                }

                // The reply is sent later, from BillingSetupListener once product details are
                // fetched.
                startBillingSetup(productIds, result)
            }

            "purchaseProduct" -> {
                val productId = call.argument<String>("productIdentifier")
                if (productId == null) {
                    result.error("paramError", "productIdentifier param null", null)
                    return
                }
                // Succeeds only if productIdentifier matches an entry loaded by
                // retrieveProductsInfo.
                launchPurchaseFlow(productId, result)
            }

            "requestAsaToken" -> {
                // Replies with an empty string and does no other work.
                result.success("")
            }

            "restorePurchases" -> {
                // Restore looks at both product types and succeeds if either holds a purchased
                // item that matches the ids saved by retrieveProductsInfo.
                val subsQueryParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                val inAppQueryParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                // The two queries run one after the other on IO, and the reply is sent back on the
                // main scope.
                scope.launch {
                    val subsResult =
                        withContext(Dispatchers.IO) {
                            billingClient.queryPurchasesAsync(subsQueryParams.build())
                        }
                    val inAppResult =
                        withContext(Dispatchers.IO) {
                            billingClient.queryPurchasesAsync(inAppQueryParams.build())
                        }
                    Log.w(
                        "restorePurchases",
                        "${subsResult.billingResult.responseCode}, ${inAppResult.billingResult.responseCode}"
                    )
                    // One OK response is enough to go on and inspect both purchase lists.
                    if (subsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
                        inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    ) {
                        // Subscriptions count only against subscriptionIds; for example a
                        // purchased item whose product is absent from the saved lists does not
                        // count.
                        val hasSubsValidPurchase = subsResult.purchasesList.any {
                            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            it.products.any { product ->
                                subscriptionIds.contains(product)
                            }
                        }
                        // One-time and consumable ids are checked together for in-app purchases.
                        val hasInAppValidPurchase = inAppResult.purchasesList.any {
                            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            it.products.any { product ->
                                (purchaseProductIds + consumeProductIds).contains(product)
                            }
                        }
                        // Any single matching purchase is enough for Restore Success.
                        if (hasSubsValidPurchase || hasInAppValidPurchase) {
                            succeed(result, "Restore Success")
                        } else {
                            fail(result, "Nothing to Restore")
                        }
                    } else {
                        fail(result, "Error from Google Play")
                    }
                }
            }

            "verifyReceipt" -> {
                val sharedSecret = call.argument<String>("sharedSecret")
                val productIds = call.argument<List<String>>("productIds")
                if (productIds == null) {
                    result.error("paramError", "productIds param null", null)
                    return
                }
                // Answers through checkSubsExpiry once the asynchronous query returns.
                querySubsPurchases(productIds, result)
            }

            "verifyConsumptionReceipt" -> {
                val sharedSecret = call.argument<String>("sharedSecret")
                val productId = call.argument<String>("productId")
                if (productId == null) {
                    result.error("paramError", "productId param null", null)
                    return
                }
                // Reply carries the matching purchase's order id and token when one is found.
                queryConsumablePurchases(productId, result)
            }

            "verifyPurchaseReceipt" -> {
                val sharedSecret = call.argument<String>("sharedSecret")
                val productId = call.argument<String>("productId")
                if (productId == null) {
                    result.error("paramError", "productId param null", null)
                    return
                }
                // Answers with the same expiry-style map that verifyReceipt uses.
                queryInAppPurchases(productId, result)
            }

            "getWeeklyPrice" -> {
                // localeIdentity is read but the result uses the default locale.
                val price = call.argument<Double>("price")
                val localeIdentity = call.argument<String>("localeIdentity")
                val currencyCode = call.argument<String>("currencyCode")
                if (price == null || currencyCode == null) {
                    result.error("paramError", "null error", null)
                    return
                }
                // For example a yearly price of 52.0 becomes 52 × 7 / 365 ≈ 0.997, formatted in
                // the requested currency.
                result.success(weeklyPriceFromYear(price, currencyCode))
            }

            "getWeeklyPriceForMonth" -> {
                val price = call.argument<Double>("price")
                val localeIdentity = call.argument<String>("localeIdentity")
                val currencyCode = call.argument<String>("currencyCode")
                if (price == null || currencyCode == null) {
                    result.error("paramError", "null error", null)
                    return
                }
                // For example a monthly price of 30.0 becomes 30 × 7 / 30 = 7.0 before formatting.
                result.success(weeklyPriceFromMonth(price, currencyCode))
            }

            "getDeviceID" -> {
                // Sends null when no activity is attached.
                result.success(getDeviceId())
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Uses the attached activity as the context for the id lookup.
     */
    private fun getDeviceId(): String? {
        return activity?.let { getOrCreateDeviceId(it) }
    }

    /**
     * Each call starts a new connection attempt, with a fresh listener holding this call's ids and
     * reply.
     */
    private fun startBillingSetup(productIds: List<String>, result: Result) {
        billingClient.startConnection(BillingSetupListener(productIds, result))
    }

    /**
     * Inner class so it can read the id lists and billingClient and write productDetails on the
     * plugin.
     */
    private inner class BillingSetupListener(
        private val productIds: List<String>,
        private val result: Result
    ) : BillingClientStateListener {
        /**
         * Queries subscription and in-app details separately and answers the saved reply with a
         * list of product maps.
         */
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Log.d("billing", " onBillingSetupFinished Success")

            // Subscription ids here are everything not listed as one-time or consumable; for
            // example productIds [a, b] with consumeProductIds [b] queries only a as SUBS.
            val filteredProductIds =
                productIds.filter { !(purchaseProductIds + consumeProductIds).contains(it) }

            // A null params value skips that query, since an empty product list is not sent.
            val subsParams = if (filteredProductIds.isNotEmpty()) {
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        filteredProductIds.map {
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(it)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        }
                    )
                    .build()
            } else {
                null
            }

            // These ids are queried as INAPP even if they are absent from productIds.
            val allInappProductIds = purchaseProductIds + consumeProductIds
            val inAppParams = if (allInappProductIds.isNotEmpty()) {
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        allInappProductIds.map {
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(it)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        }
                    )
                    .build()
            } else {
                null
            }

            // Both queries run one after the other on IO; the reply is sent from the main scope.
            scope.launch {
                val subsDetailsResult =
                    withContext(Dispatchers.IO) { subsParams?.let { billingClient.queryProductDetails(it) } }
                val inAppDetailsResult =
                    withContext(Dispatchers.IO) { inAppParams?.let { billingClient.queryProductDetails(it) } }

                // A skipped query has a null result and counts as not OK, so the empty list is
                // sent only when no query that ran came back OK; for example a skipped SUBS query
                // with an OK INAPP query still goes on.
                if (subsDetailsResult?.billingResult?.responseCode != BillingClient.BillingResponseCode.OK && inAppDetailsResult?.billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
                    result.success(emptyList<Any>())
                    return@launch
                }

                // Subscriptions come first, then in-app products; a missing details list counts as
                // empty.
                val resultProducts = listOf(
                    subsDetailsResult?.productDetailsList ?: emptyList(),
                    inAppDetailsResult?.productDetailsList ?: emptyList()
                ).flatten()
                // Replaces the list that launchPurchaseFlow searches, even when it ends up empty.
                productDetails = resultProducts

                result.success(
                    resultProducts.map {
                        Log.d("billing", " productDetails: " + it.productType)

                        // Subscriptions take the last pricing phase of the first offer; for
                        // example phases [trial, 4.99 recurring] report the 4.99 phase. Micros are
                        // divided by one million, so 4990000 becomes 4.99.
                        if (it.productType == BillingClient.ProductType.SUBS) {
                            // Subscription
                            val offerDetail =
                                it.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.lastOrNull()

                            mapOf(
                                "productIdentifier" to it.productId,
                                "localizedTitle" to it.title,
                                "localizedSubscriptionPeriod" to "",
                                "localizedPrice" to (offerDetail?.formattedPrice ?: ""),
                                "localeIdentifier" to "",
                                "currencyCode" to (offerDetail?.priceCurrencyCode ?: ""),
                                "introductoryPrice" to "",
                                "price" to (offerDetail?.priceAmountMicros?.div(1_000_000.0) ?: 0.0)
                            )
                        } else {
                            // One-time products read the single offer's price; with no offer the
                            // fields fall back to an empty string and 0.0.
                            val offerDetails = it.oneTimePurchaseOfferDetails
                            mapOf(
                                "productIdentifier" to it.productId,
                                "localizedTitle" to it.title,
                                "localizedSubscriptionPeriod" to "",
                                "localizedPrice" to (offerDetails?.formattedPrice ?: ""),
                                "localeIdentifier" to "",
                                "currencyCode" to (offerDetails?.priceCurrencyCode ?: ""),
                                "introductoryPrice" to "",
                                "price" to (offerDetails?.priceAmountMicros?.div(1_000_000.0) ?: 0.0)
                            )
                        }
                    }
                )
            }
        }

        /**
         * A dropped connection is not retried here; the next retrieveProductsInfo starts a new
         * one.
         */
        override fun onBillingServiceDisconnected() {}
    }

    // 查询订阅
    private fun querySubsPurchases(productIds: List<String>, result: Result) {
        // Uses the raw string form of the subscription product type.
        val queryParams = QueryPurchasesParams.newBuilder().setProductType("subs").build()
        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
            checkSubsExpiry(result, productIds, billingResult, purchases)
        }
    }

    /**
     * Turns each purchase into its toString text for the log line below.
     */
    private object PurchaseStringMapperSubs {
        fun describePurchase(purchase: Purchase): CharSequence {
            return purchase.toString()
        }
    }

    /**
     * Sends the nonzero expiry value when any purchased subscription carries one of productIds,
     * and 0.0 otherwise, including when the query failed.
     */
    private fun checkSubsExpiry(
        result: Result,
        productIds: List<String>,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        Log.e(
            "queryPurchasesRestore",
            billingResult.responseCode.toString() +
                "--" +
                purchaseList.joinToString(transform = PurchaseStringMapperSubs::describePurchase)
        )
        // A non-OK response skips the loop and falls through to the 0.0 reply.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchaseList) {
                // Pending purchases do not count as owned.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                for (product in purchase.products) {
                    if (productIds.contains(product)) {
                        // The early return ensures only one reply is sent.
                        val receipt = mapOf("expiriedDate" to 4102444800000.0, "receiptData" to "")
                        result.success(receipt)
                        return
                    }
                }
            }
        }
        // Sent after a failed query or when nothing matched.
        val receipt = mapOf("expiriedDate" to 0.0, "receiptData" to "")
        result.success(receipt)
    }

    // 查询消耗品
    private fun queryConsumablePurchases(productId: String, result: Result) {
        val queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
            checkConsumableReceipt(result, productId, billingResult, purchases)
        }
    }

    private object PurchaseStringMapperConsume {
        fun describePurchase(purchase: Purchase): CharSequence {
            return purchase.toString()
        }
    }

    /**
     * Builds a purchase-style map like the one from onPurchasesUpdated, or an isSuccess false map
     * with a reason.
     */
    private fun checkConsumableReceipt(
        result: Result,
        productId: String,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        Log.e(
            "queryPurchasesRestore",
            billingResult.responseCode.toString() +
                "--" +
                purchaseList.joinToString(transform = PurchaseStringMapperConsume::describePurchase)
        )
        // Three outcomes: a matching purchase, not purchased, or the billing debug message when
        // the query failed.
        val resultMap =
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The first purchased entry containing productId is used; pending ones are
                // skipped.
                val purchaseHistory = purchaseList.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        it.products.contains(productId)
                }
                if (purchaseHistory != null) {
                    mapOf(
                        "isSuccess" to true,
                        "productId" to productId,
                        "transactionId" to purchaseHistory.orderId,
                        "channel" to "Google Play",
                        "receipt_data" to purchaseHistory.purchaseToken
                    )
                } else {
                    // productId not in purchasedList: not purchased
                    mapOf(
                        "isSuccess" to false,
                        "productId" to productId,
                        "channel" to "Google Play",
                        "error_msg" to "not purchased"
                    )
                }
            } else {
                mapOf(
                    "isSuccess" to false,
                    "productId" to productId,
                    "channel" to "Google Play",
                    "error_msg" to billingResult.debugMessage
                )
            }
        // A single reply is sent on every path.
        result.success(resultMap)
    }

    // 查询InApp非消耗品
    private fun queryInAppPurchases(productId: String, result: Result) {
        val queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
            checkInAppReceipt(result, productId, billingResult, purchases)
        }
    }

    private object PurchaseStringMapperInApp {
        fun describePurchase(purchase: Purchase): CharSequence {
            return purchase.toString()
        }
    }

    /**
     * Same expiry-style reply as checkSubsExpiry, but for one in-app product id.
     */
    private fun checkInAppReceipt(
        result: Result,
        productId: String,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        Log.e(
            "queryPurchasesRestore",
            billingResult.responseCode.toString() +
                "--" +
                purchaseList.joinToString(transform = PurchaseStringMapperInApp::describePurchase)
        )
        // Requires an OK response and a purchased entry for productId; anything else falls to 0.0.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchaseList.any {
                it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    it.products.contains(productId)
            }
        ) {
            result.success(mapOf("expiriedDate" to 4102444800000.0, "receiptData" to ""))
            return
        }
        result.success(mapOf("expiriedDate" to 0.0, "receiptData" to ""))
    }

    /**
     * Scales a monthly price by 7 / 30 to get a weekly amount.
     */
    private fun weeklyPriceFromMonth(price: Double, currencyCode: String): String {
        return formatCurrency(price * 7.0 / 30.0, currencyCode)
    }

    /**
     * Scales a yearly price by 7 / 365 to get a weekly amount.
     */
    private fun weeklyPriceFromYear(price: Double, currencyCode: String): String {
        return formatCurrency(price * 7.0 / 365.0, currencyCode)
    }

    /**
     * Consumables are consumed, so they can be bought again; any other purchased item is
     * acknowledged once. Pending purchases are left untouched.
     */
    private suspend fun processPurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only the first product decides the branch; a purchase with no products uses an empty
            // id, which matches no consumable here.
            val productId = purchase.products.firstOrNull()
            // Consumption runs in place of acknowledgement for these ids.
            if (consumeProductIds.contains(productId ?: "")) {
                val consumeParams =
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                withContext(Dispatchers.IO) { billingClient.consumePurchase(consumeParams) }
                return
            }

            // Acknowledging an already acknowledged purchase is skipped.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                // The callback form is used, so this block returns once the request is sent and
                // the outcome is only logged.
                withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                        logResult(it)
                    }
                }
            }
        }
    }

    /**
     * Needs productDetails from a prior retrieveProductsInfo; the reply is deferred to
     * onPurchasesUpdated through pendingResult.
     */
    private fun launchPurchaseFlow(productId: String, result: Result) {
        // A product that was not loaded is rejected at once with "product null".
        val productDetail = productDetails.firstOrNull { it.productId == productId }
        if (productDetail == null) {
            fail(result, "product null")
            return
        }
        // Subscriptions also need an offer token, taken from the first offer.
        val productDetailsParams =
            if (productDetail.productType == BillingClient.ProductType.INAPP) {
                ProductDetailsParams.newBuilder().setProductDetails(productDetail)
            } else {
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetail)
                    .setOfferToken(productDetail.subscriptionOfferDetails?.first()?.offerToken ?: "")
            }
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams.build()))
                .build()

        // pendingResult is set only when an activity is attached, right before the flow opens.
        activity?.let {
            pendingResult = result
            billingClient.launchBillingFlow(it, billingFlowParams)
        }
    }

    /**
     * Uses the default locale's currency layout with the symbol of the given code;
     * Currency.getInstance throws for a code it does not recognise.
     */
    private fun formatCurrency(price: Double, currencyCode: String): String {
        val currency = Currency.getInstance(currencyCode)
        // The locale comes from the device default, not from the call arguments.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = currency
        return format.format(price)
    }

    /**
     * Prefers ANDROID_ID; otherwise returns a random UUID kept in the device_id preferences, so
     * the same id comes back on later calls.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or empty ANDROID_ID falls through to the stored UUID.
        if (androidId != null && androidId.length > 0) {
            return androidId
        }
        // A missing key reads as empty, which triggers generation and storage of a new UUID.
        var uuid = prefs.getString("uuid", "") ?: ""
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            prefs.edit().putString("uuid", uuid).apply()
        }
        return uuid
    }

    /**
     * Registers on the yl_iap channel and keeps the application context that the lazy billing
     * client needs.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yl_iap")
        channel.setMethodCallHandler(this)
        // Set after the handler is registered, but calls are not dispatched until this method
        // returns.
        context = flutterPluginBinding.applicationContext
    }

    /**
     * The activity is needed to launch the billing flow and to read the device id.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Cleared while the activity is rebuilt, then set again in
     * onReattachedToActivityForConfigChanges.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * After this, purchase launches and device id lookups have no activity to use.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Unregisters the handler so the channel stops sending calls to this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
