// Stand-in for Google Play Billing: the in-memory Play store behind the BillingClient stand-in.
// A catalogue that a products file or a test gives, and the purchases owned. It answers unpaid:
// a billing flow ends as the user cancelling it and nothing is owned, unless a test's own call
// (payNextFlow, own) says otherwise. Calls come from the main thread and from IO threads.
package com.android.billingclient.api

import java.io.File
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import org.json.JSONArray

object PlayStore {
    private class Item(val id: String, val type: String, val title: String, val price: Double, val currency: String)

    private val NOT_OWNED = BillingResult(8, "Item not owned")
    private val catalogue = mutableMapOf<String, Item>()
    private val owned = mutableListOf<Purchase>()
    private var payingFlows = 0
    private var orders = 0

    @Synchronized
    fun add(id: String, type: String, title: String, price: Double, currency: String) {
        catalogue[id] = Item(id, type, title, price, currency)
    }

    /** Adds the products of a JSON array of {"id", "type", "title", "price", "currency"}. */
    fun load(file: File) {
        val products = JSONArray(file.readText())
        for (i in 0 until products.length()) {
            with(products.getJSONObject(i)) {
                add(getString("id"), getString("type"), getString("title"), getDouble("price"), getString("currency"))
            }
        }
    }

    @Synchronized
    fun clear() {
        catalogue.clear()
        owned.clear()
        payingFlows = 0
    }

    /** For tests only: the next billing flow is paid. */
    @Synchronized
    fun payNextFlow() {
        payingFlows++
    }

    /** For tests only: records a purchase of a catalogue product, as if paid. */
    @Synchronized
    fun own(productId: String): Purchase {
        val purchase = Purchase(
            listOf(productId), "GPA.%04d".format(++orders), UUID.randomUUID().toString(), catalogue.getValue(productId).type
        )
        owned.add(purchase)
        return purchase
    }

    @Synchronized
    internal fun checkout(productId: String): Purchase? {
        // A paid flow always records a new purchase, even of a one-time product already owned and
        // not consumed, where Play Billing answers ITEM_ALREADY_OWNED instead.
        if (payingFlows == 0) return null
        payingFlows--
        return own(productId)
    }

    @Synchronized
    internal fun details(products: List<QueryProductDetailsParams.Product>) = products.mapNotNull { product ->
        catalogue[product.productId]?.takeIf { it.type == product.productType }?.let { item ->
            val micros = Math.round(item.price * 1_000_000)
            val formatted = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(item.currency) }
                .format(item.price)
            if (item.type == BillingClient.ProductType.SUBS) {
                val phase = ProductDetails.PricingPhase(formatted, item.currency, micros)
                val offer = ProductDetails.SubscriptionOfferDetails("offer-${item.id}", ProductDetails.PricingPhases(listOf(phase)))
                ProductDetails(item.id, item.type, item.title, listOf(offer), null)
            } else {
                val offer = ProductDetails.OneTimePurchaseOfferDetails(formatted, item.currency, micros)
                ProductDetails(item.id, item.type, item.title, null, offer)
            }
        }
    }

    @Synchronized
    internal fun purchases(type: String) = owned.filter { it.productType == type }

    @Synchronized
    internal fun consume(token: String) =
        if (owned.removeIf { it.purchaseToken == token }) OK_RESULT else NOT_OWNED

    @Synchronized
    internal fun acknowledge(token: String): BillingResult {
        val purchase = owned.find { it.purchaseToken == token } ?: return NOT_OWNED
        purchase.isAcknowledged = true
        return OK_RESULT
    }
}
