/*
 * Robolectric tests that drive IapPlugin through Host calls on its channel, against the in-memory
 * PlayStore. setUp clears the shared store, adds the subscription "premium" and the one-time
 * products "coins" and "noads", and builds a fresh Host, so each test attaches a new plugin. Tests
 * prepare the store with payNextFlow or own. They then check the reply maps, Host's "error CODE:
 * message" strings, or the store's purchases once background work ends.
 */
package iap.plugin

import android.app.Activity
import com.android.billingclient.api.PlayStore
import example.Host
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IapPluginTest {
    private lateinit var host: Host

    /**
     * Expected verify replies; owned differs from notOwned only in expiriedDate.
     */
    private val owned = mapOf("expiriedDate" to 4102444800000.0, "receiptData" to "")
    private val notOwned = mapOf("expiriedDate" to 0.0, "receiptData" to "")

    @Before
    fun setUp() {
        // PlayStore is one object for the whole run, so each test empties it first; its order
        // counter is not reset, so tests read order ids from the purchases instead of expecting
        // fixed ones.
        PlayStore.clear()
        PlayStore.add("premium", "subs", "Premium", 52.0, "USD")
        PlayStore.add("coins", "inapp", "Coins", 0.99, "USD")
        PlayStore.add("noads", "inapp", "No ads", 4.5, "EUR")
        host = Host()
    }

    /**
     * Asks for all three products, naming noads as one to acknowledge and coins as one to consume;
     * premium is in neither list.
     */
    private fun retrieve() = host.call(
        "retrieveProductsInfo",
        mapOf("productIds" to listOf("premium", "coins", "noads"), "purchaseProductIds" to listOf("noads"), "consumeProductIds" to listOf("coins"))
    )

    private fun fail(message: String) = mapOf("isSuccess" to false, "error_msg" to message)

    @Test
    fun startFollowsActivityAndDetachRemovesHandler() {
        retrieve()
        host.plugin.onDetachedFromActivityForConfigChanges()
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        // No flow was paid, so the billing flow on the reattached activity ends as a user cancel.
        assertEquals(fail("user cancel"), host.call("purchaseProduct", mapOf("productIdentifier" to "premium")))
        host.plugin.onDetachedFromEngine(host.binding)
        // After engine detach the messenger has no handler for the channel and answers
        // notImplemented itself.
        assertEquals("not implemented", host.call("requestAsaToken"))
    }

    @Test
    fun retrieveProductsInfoMapsSubscriptionAndInAppProducts() {
        val products = (retrieve() as List<*>).map { product ->
            listOf("productIdentifier", "localizedTitle", "localizedPrice", "currencyCode", "price").map { (product as Map<*, *>)[it] }
        }
        assertEquals(3, products.size)
        // Only the first two entries are checked; "$52.00" and "€4.50" are the store's
        // default-locale formatting of 52.0 USD and 4.5 EUR.
        assertEquals(listOf("premium", "Premium", "$52.00", "USD", 52.0), products[0])
        assertEquals(listOf("noads", "No ads", "€4.50", "EUR", 4.5), products[1])
    }

    @Test
    fun purchaseProductCancelsUnpaidAndConsumesOrAcknowledgesPaid() {
        assertEquals(fail("product null"), host.call("purchaseProduct", mapOf("productIdentifier" to "coins")))
        retrieve()
        // Product details now exist but no flow is paid, so checkout returns null and the plugin
        // answers "user cancel".
        assertEquals(fail("user cancel"), host.call("purchaseProduct", mapOf("productIdentifier" to "coins")))

        PlayStore.payNextFlow()
        val paid = host.call("purchaseProduct", mapOf("productIdentifier" to "noads")) as Map<*, *>
        assertEquals(listOf(true, "noads", "Google Play"), listOf(paid["isSuccess"], paid["productId"], paid["channel"]))
        assertTrue(paid["transactionId"] is String && paid["receipt_data"] is String)
        // Acknowledgement may finish after the reply, so the looper runs until the store marks the
        // purchase, for up to 10 s.
        host.runUntil { PlayStore.purchases("inapp").single().isAcknowledged }
        assertTrue(PlayStore.purchases("inapp").single().isAcknowledged)

        PlayStore.payNextFlow()
        val consumable = host.call("purchaseProduct", mapOf("productIdentifier" to "coins")) as Map<*, *>
        assertEquals("coins", consumable["productId"])
        // Consuming coins removes that purchase from the store, which leaves only the acknowledged
        // noads purchase.
        host.runUntil { PlayStore.purchases("inapp").size == 1 }
        assertEquals(listOf("noads"), PlayStore.purchases("inapp").single().products)
    }

    @Test
    fun restorePurchasesAnswersNothingThenSuccess() {
        retrieve()
        assertEquals(fail("Nothing to Restore"), host.call("restorePurchases"))
        PlayStore.own("premium")
        assertEquals(mapOf("isSuccess" to true, "msg" to "Restore Success"), host.call("restorePurchases"))
    }

    @Test
    fun verifyCallsAnswerOwnedOrNot() {
        assertEquals(notOwned, host.call("verifyReceipt", mapOf("productIds" to listOf("premium"))))
        // An unowned consumable fails but still names the product and channel.
        assertEquals(fail("not purchased") + mapOf("productId" to "coins", "channel" to "Google Play"), host.call("verifyConsumptionReceipt", mapOf("productId" to "coins")))
        assertEquals(notOwned, host.call("verifyPurchaseReceipt", mapOf("productId" to "noads")))

        PlayStore.own("premium")
        val coins = PlayStore.own("coins")
        PlayStore.own("noads")
        assertEquals(owned, host.call("verifyReceipt", mapOf("productIds" to listOf("premium"))))
        assertEquals(notOwned, host.call("verifyReceipt", mapOf("productIds" to listOf("other"))))
        // transactionId is the purchase's orderId, and receipt_data is its purchase token.
        assertEquals(
            mapOf("isSuccess" to true, "productId" to "coins", "transactionId" to coins.orderId, "channel" to "Google Play", "receipt_data" to coins.purchaseToken),
            host.call("verifyConsumptionReceipt", mapOf("productId" to "coins"))
        )
        assertEquals(owned, host.call("verifyPurchaseReceipt", mapOf("productId" to "noads")))
    }

    @Test
    fun weeklyPricesFromYearAndMonth() {
        // A yearly 36.5 gives "$0.70" a week, and a monthly 30.0 gives "€7.00", the second with no
        // localeIdentity passed.
        assertEquals("$0.70", host.call("getWeeklyPrice", mapOf("price" to 36.5, "localeIdentity" to "en_US", "currencyCode" to "USD")))
        assertEquals("€7.00", host.call("getWeeklyPriceForMonth", mapOf("price" to 30.0, "currencyCode" to "EUR")))
    }

    @Test
    fun getDeviceIdIsKept() {
        val id = host.call("getDeviceID") as String
        assertNotEquals("", id)
        assertEquals(id, host.call("getDeviceID"))
        // A new Host builds a new plugin, yet the id stays the same.
        assertEquals(id, Host().call("getDeviceID"))
    }

    @Test
    fun requestAsaTokenAnswersEmpty() {
        assertEquals("", host.call("requestAsaToken"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("not implemented", host.call("getReceipt"))
    }

    @Test
    fun missingParamsAnswerParamError() {
        // Each call lacks a required parameter; the two weekly price calls each miss one or more
        // of price, localeIdentity and currencyCode, and answer a generic "null error".
        assertEquals("error paramError: productIds param null", host.call("retrieveProductsInfo", mapOf("consumeProductIds" to listOf("coins"))))
        assertEquals("error paramError: productIdentifier param null", host.call("purchaseProduct"))
        assertEquals("error paramError: productIds param null", host.call("verifyReceipt", mapOf("sharedSecret" to "")))
        assertEquals("error paramError: productId param null", host.call("verifyConsumptionReceipt"))
        assertEquals("error paramError: productId param null", host.call("verifyPurchaseReceipt"))
        assertEquals("error paramError: null error", host.call("getWeeklyPrice", mapOf("price" to 1.0)))
        assertEquals("error paramError: null error", host.call("getWeeklyPriceForMonth", mapOf("currencyCode" to "USD")))
    }
}
