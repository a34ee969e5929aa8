/*
 * Keeps ad-free and subscription state in a private SharedPreferences file, with every key and
 * string value passed through encode and decode. recordPurchase saves the SKU with a timestamp and
 * adds to a running consume count. Once that count reaches getNoAdAmount, consume turns noAds on.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import com.pelnenex.nopaint.getNoAdAmount
import java.util.Calendar
import java.util.Date

class AdPurchaseStore private constructor(context: Context){
    companion object{
        private var instance: AdPurchaseStore? = null
        /**
         * Builds the single instance on first call; later calls return it and ignore the context
         * passed.
         */
        fun getInstance(context: Context): AdPurchaseStore{
            return instance ?: AdPurchaseStore(context).also { this.instance = it }
        }
        operator fun get(context: Context) = getInstance(context)
        fun getStore(context: Context) = getInstance(context)
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(".a", Context.MODE_PRIVATE)
    /**
     * Read from preferences on each access, so consume always adds to the stored total; 0 when
     * nothing is saved yet.
     */
    private val consumed get() = prefs.getInt(encode("consume"), 0)

    private fun encode(s: String): String {
        val data = s.toByteArray()
        val base64 = Base64.encodeToString(data, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        return base64
    }
    private fun decode(s: String): String {
        val decode = Base64.decode(s, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        return String(decode)
    }

    fun consume(i: Int){
        val c = consumed + i
        prefs.edit {
            putInt(encode("consume"), c)
        }
        if(c >= getNoAdAmount())
            setNoAds(true)
    }

    /**
     * Must come after prefs because initializers run in declaration order; a missing key falls
     * back to an encoded "false".
     */
    private var subscribed = decode(prefs.getString(encode("sub"), encode(false.toString()))).toBoolean()
    /**
     * A subscriber starts with noAds true without reading the stored flag.
     */
    private var noAds = if(subscribed) true else {
        val noAd = decode(prefs.getString(encode("noAd"), encode(false.toString())))
        AppUtil.logVerbose("noAd $noAd")
        noAd.toBoolean()
    }

    val subscribeItem
        get() = decode(prefs.getString(encode("subscribeItem"), ""))

    val isAdFree
        get() = noAds || subscribed

    var isSubscribed
        get() = subscribed
        @JvmName("putSubscribed") set(value) = setSubscribed(value)

    /**
     * These JvmNames stop the functions clashing with the property accessors isSubscribed,
     * setSubscribed, isAdFree and getSubscribeItem.
     */
    @JvmName("checkSubscribed") fun isSubscribed() = subscribed
    @JvmName("checkAdFree") fun isAdFree() = isAdFree
    @JvmName("readSubscribeItem") fun getSubscribeItem() = subscribeItem

    val subscriptionExpiry: Date get(){
        val item = subscribeItem
        if(item.isEmpty()){
            return Date()
        }
        val split = item.split(":")
        val cal = Calendar.getInstance()
        // For "weekly:0" this is one week after epoch 0. A SKU matching no case keeps the purchase
        // time unchanged.
        cal.timeInMillis = split[1].toLong()
        when{
            split[0].contains("week") -> cal.add(Calendar.WEEK_OF_YEAR, 1)
            split[0].contains("month") -> cal.add(Calendar.MONTH, 1)
            split[0].contains("year") -> cal.add(Calendar.YEAR, 1)
        }
        return cal.time
    }

    fun setNoAds(b: Boolean){
        // Writes only when the value changes.
        if(noAds!=b){
            noAds = b
            prefs.edit{
                putString(encode("noAd"), encode(b.toString()))
            }
        }
    }

    fun setSubscribed(a: Boolean){
        if(subscribed != a){
            subscribed = a
            prefs.edit{
                putString(encode("sub"), encode(a.toString()))
            }
        }
    }

    fun recordPurchase(sku: String){
        // Falls back to the device clock when the sync timestamp is zero or negative.
        val timestamp = ContentSyncReceiver.getSyncTimestamp().let { if(it<=0L) System.currentTimeMillis() else it }
        val value = "${sku}:$timestamp"
        prefs.edit {
            putString(encode("subscribeItem"), encode(value))
        }
        // Unlisted SKUs are recorded but add nothing to the count.
        when(sku){
            "monthly" -> consume(80)
            "weekly" -> consume(28)
            "yearly" -> consume(338)
        }
    }
}

/** Other names of the store in the code. */
typealias VipManager = AdPurchaseStore
typealias PurchaseHelper = AdPurchaseStore
typealias UserState = AdPurchaseStore
