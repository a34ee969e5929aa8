/*
 * Shows a subscription screen with weekly, monthly and yearly plans and starts purchases through
 * the inherited launchSubscription. Launcher.launch opens the screen only when a remote online
 * parameter allows it, and passes the entry point along as an intent extra. onCreate reads a
 * second remote parameter that decides whether tapping a plan buys it at once or only selects it.
 * onCreate also assigns groups, marks group 1 as selected and fills in prices from SkuDetails JSON
 * cached in prefs.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator

import androidx.core.view.ViewCompat

import com.android.billingclient.api.SkuDetails
import com.yifants.sdk.SDKAgent

class SubscribeActivity : BillingActivity() {
    /**
     * Starts at 1 because onCreate marks groups[1] as selected, so the first tap on another option
     * clears the right views.
     */
    private var selectedIndex = 1
    /**
     * The ok button ignores this value and always buys yearlySku.
     */
    private var selectedSku = weeklySku
    private var trialStyle = false
    /**
     * Each inner array holds the views that are selected or cleared together, and the outer index
     * matches the tags of the option views. It must be assigned in onCreate before selectOption
     * runs.
     */
    private lateinit var groups: Array<Array<View>>
    /**
     * The tag must parse to an Int within the bounds of groups. Example: selectedIndex is 1 and a
     * view tagged "2" is tapped, so groups[1] is cleared, groups[2] is selected and selectedIndex
     * becomes 2; a tap on the tag already selected does nothing.
     */
    private fun selectOption(view: View) {
        val tag = view.tag.toString().toInt()
        if (tag != selectedIndex) {
            groups[selectedIndex].forEach { it.isSelected = false }
            selectedIndex = tag
            groups[selectedIndex].forEach { it.isSelected = true }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.month, R.id.month2 -> {
                // In trial style a tap only moves the highlight, and the purchase waits for ok;
                // otherwise the tap buys the plan at once.
                if (trialStyle) {
                    selectedSku = monthlySku
                    selectOption(view)
                } else {
                    launchSubscription(monthlySku)
                }
            }
            R.id.ok -> {
                selectedSku = yearlySku
                launchSubscription(selectedSku)
            }
            R.id.trial, R.id.trial2, R.id.week -> {
                if (trialStyle) {
                    selectedSku = weeklySku
                    selectOption(view)
                } else {
                    launchSubscription(weeklySku)
                }
            }
            R.id.year, R.id.year2 -> {
                if (trialStyle) {
                    selectedSku = yearlySku
                    selectOption(view)
                } else {
                    launchSubscription(yearlySku)
                }
            }
            // Shows a toast chosen only from billingReady.
            R.id.restore -> {
                Toast.makeText(this, if (billingReady) R.string.restore_complete else R.string.restore_failed, Toast.LENGTH_SHORT).show()
            }
            else -> super.onClick(view)
        }
    }

    /**
     * Builds prices only from SkuDetails JSON cached in prefs under each SKU id. A SKU with no
     * cached JSON, or with JSON that SkuDetails rejects, is skipped, and its price views keep
     * their layout state. Example: if only weekly is cached, week_price and both per-week hints
     * show that price, and the monthly and yearly views are left as they are.
     */
    private fun setupPrices() {
        val skuDetailsMap = mutableMapOf<String, SkuDetails>()
        val prefs = getPrefs(this)
        arrayOf(weeklySku, monthlySku, yearlySku).forEach {
            val skuJson = prefs.getString(it, null)
            if (skuJson != null) {
                try {
                    skuDetailsMap[it] = SkuDetails(skuJson)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (skuDetailsMap.containsKey(weeklySku)) {
            findViewById<TextView>(R.id.week_price).apply {
                text = skuDetailsMap[weeklySku]!!.price
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.hintPerWeek).apply {
                text = getString(R.string.hint_fee_after_trial, skuDetailsMap[weeklySku]!!.price)
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.hintPerWeek2).apply {
                text = getString(R.string.hint_fee_after_trial, skuDetailsMap[weeklySku]!!.price)
                visibility = View.VISIBLE
            }
        }

        if (skuDetailsMap.containsKey(monthlySku)) {
            findViewById<TextView>(R.id.month_price).apply {
                text = skuDetailsMap[monthlySku]!!.price
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.month_price2).apply {
                text = skuDetailsMap[monthlySku]!!.price
                visibility = View.VISIBLE
            }
        }
        if (skuDetailsMap.containsKey(yearlySku)) {
            findViewById<TextView>(R.id.year_price).apply {
                text = skuDetailsMap[yearlySku]!!.price
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.year_price2).apply {
                text = skuDetailsMap[yearlySku]!!.price
                visibility = View.VISIBLE
            }
        }
        val sb = StringBuilder()
        sb.append("setupPrice: ")
        skuDetailsMap.forEach { entry ->
            sb.append("${entry.key}: ${entry.value.price}, ")
        }
        logVerbose(sb.toString())
    }

    /**
     * Passed as a Serializable intent extra from launch to onCreate.
     */
    enum class EntryPoint {
        NONE, POPUP, TOP_BANNER
    }

    companion object Launcher {

        fun launch(context: Context, trial: Boolean = false, ref: EntryPoint = EntryPoint.NONE) {
            // Writing the literal first lets a null parameter compare safely. Any value other than
            // exactly "1" shows a short toast and does not open the screen.
            if ("1" != SDKAgent.getOnlineParam("pay_estimate")) {
                Toast.makeText(context, "该计费暂不可用", Toast.LENGTH_SHORT).show()
                return
            }
            val launchIntent = Intent(context, SubscribeActivity::class.java)
            if (trial) {
                launchIntent.action = "ACTION_TRIAL_ONLY"
            }
            // Always set, so onCreate receives NONE when no entry point is given.
            launchIntent.putExtra("EXTRA_REF", ref)
            context.startActivity(launchIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only API 26 leaves the orientation unspecified; every other version is locked to
        // portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Trial style is on only when the parameter equals "2".
        trialStyle = "2" == SDKAgent.getOnlineParam("subscribe_style")
        getPrefs(this).getBoolean("hasTrial", false)

        setContentView(R.layout.activity_subscribe_cn)
        // The cast fails if the extra holds anything other than an EntryPoint.
        val ref = intent?.getSerializableExtra("EXTRA_REF")
        if (ref != null) {
            setPromoSource(ref as EntryPoint)
        }

        findViewById<ViewAnimator>(R.id.container).displayedChild = 0
        if (findViewById<ViewAnimator>(R.id.container).displayedChild == 1) {
            // 3sku订阅
            groups = arrayOf(
                    arrayOf(findViewById(R.id.year2), findViewById(R.id.year2_1), findViewById(R.id.year2_2), findViewById(R.id.year_price2)),
                    arrayOf(findViewById(R.id.trialContainer), findViewById(R.id.freeTrial), findViewById(R.id.hintPerWeek2), findViewById(R.id.hot)),
                    arrayOf(findViewById(R.id.month2), findViewById(R.id.month2_1), findViewById(R.id.month2_2), findViewById(R.id.month_price2))
            )
            selectedSku = weeklySku
        } else if (findViewById<ViewAnimator>(R.id.container).displayedChild == 2) {
            // 3sku订阅
            groups = arrayOf(
                    arrayOf(findViewById(R.id.week), findViewById(R.id.week_1), findViewById(R.id.week_2), findViewById(R.id.week_price)),
                    arrayOf(findViewById(R.id.year_1), findViewById(R.id.year_2), findViewById(R.id.year_3), findViewById(R.id.year_4), findViewById(R.id.year_price)),
                    arrayOf(findViewById(R.id.month), findViewById(R.id.month_1), findViewById(R.id.month_2), findViewById(R.id.month_price))
            )
            selectedSku = yearlySku
        } else {
            // Here the first and third groups are empty, so moving the selection to index 0 or 2
            // only clears the trial group.
            selectedSku = yearlySku
            groups = arrayOf(
                    arrayOf(),
                    arrayOf(findViewById(R.id.trialContainer), findViewById(R.id.freeTrial), findViewById(R.id.hintPerWeek2), findViewById(R.id.hot)),
                    arrayOf()
            )
        }
        // Matches the starting selectedIndex of 1.
        groups[1].forEach { it.isSelected = true }

        if (trialStyle) {
            findViewById<Button>(R.id.ok).visibility = View.VISIBLE
            ViewCompat.setBackground(findViewById<Button>(R.id.ok), ShimmerDrawable())
            // Triples the restore link's top margin, for example 10px to 30px, then sets the
            // params back so the view is laid out again.
            findViewById<UnderlineTextView>(R.id.restore).layoutParams.apply {
                (this as ViewGroup.MarginLayoutParams).topMargin *= 3
            }.also { findViewById<UnderlineTextView>(R.id.restore).layoutParams = it }
        }
        ViewCompat.setBackground(findViewById<Button>(R.id.ok), ShimmerDrawable())

        setupPrices()
        // Sends restore taps to onClick, which shows the restore toast.
        findViewById<View>(R.id.restore).setOnClickListener { onClick(it) }
    }

    override fun onDestroy() {
        (findViewById<View>(R.id.trial).background as? Animatable)?.stop()
        (findViewById<View>(R.id.ok).background as? Animatable)?.stop()
        super.onDestroy()
    }
}
