/*
 * Runs the app's settings screen. It restores the switches, export size and custom text from
 * shared preferences, saves each change as it happens, and puts paid options behind a subscription
 * check. onCreateView reads stored switch states and remote online parameters, including
 * payDisabled. onViewCreated and onResume run after it and read that flag to decide which locks,
 * overlays and panels to show. Clicks on the listed rows go through onClick, which opens dialogs
 * or other screens, or starts a background job that resets stored works and deletes their data
 * directory. A redeem-code dialog turns a returned code into a subscription or extra hints.
 */
package com.ixtafen.colorbynumber

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.resetRemote
import com.ixtafen.colorbynumber.data.workDataDir
import com.pelnenex.nopaint.getChannelName
import com.pelnenex.nopaint.getNoAdAmount
import com.pelnenex.nopaint.getPayAmount
import com.pelnenex.nopaint.gotoMarket
import com.pelnenex.nopaint.isIncludeAd
import com.pelnenex.nopaint.leisureGameSubject
import com.pelnenex.nopaint.showPrivacyPolicy
import com.pelnenex.nopaint.showUserCenter
import com.pelnenex.nopaint.showUserProtocol
import com.pelnenex.nopaint.useCdKey2
import com.yifants.sdk.SDKAgent
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

class SettingsFragment : Fragment(), View.OnClickListener {
    /**
     * Cached indices loaded from default prefs in onViewCreated and written back in onPause only
     * while settingsDirty is true.
     */
    private var textureIndex = 0
    private var colorIndex = 0
    private var soundIndex = 0
    private var settingsDirty = false
    /**
     * True unless the online parameter "pay_estimate" is exactly "1", so a missing parameter also
     * counts as disabled. While true, paid options act as unlocked even without a subscription.
     */
    private var payDisabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_setting, container, false)
        val prefs = AppUtil.getDefaultPrefs(activity)
        // Switch states are set here, before onViewCreated attaches their listeners, so restoring
        // them does not trigger a save. The defaults are: watermark removal off, slide coloring
        // on, vibration on.
        root.findViewById<Switch>(R.id.removeWatermark).isChecked = prefs.getBoolean(getString(R.string.key_remove_watermark), false)
        root.findViewById<Switch>(R.id.slideColor).isChecked = prefs.getBoolean(getString(R.string.key_slide_color), true)
        root.findViewById<Switch>(R.id.vibrate).isChecked = prefs.getBoolean(getString(R.string.key_vibration), true)
        // The comparison is null-safe, so the rate row is hidden whenever the parameter is absent
        // or differs from "1".
        if ("1" != SDKAgent.getOnlineParam("showMarket")) {
            root.findViewById<View>(R.id.rate).visibility = View.GONE
        }
        payDisabled = SDKAgent.getOnlineParam("pay_estimate") != "1"
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val context = activity!!
        val store = AdPurchaseStore.getInstance(context)
        val subscribed = store.isSubscribed()
        // The overlay and the export lock are refreshed on every resume, so returning from the
        // subscribe screen after buying removes them without rebuilding the view.
        requireView().findViewById<View>(R.id.clickOverlay).visibility = if (subscribed || payDisabled) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.exportLock).visibility = if (subscribed || payDisabled) View.GONE else View.VISIBLE
        // The no-ad entry stays hidden either way
        requireView().findViewById<RelativeLayout>(R.id.noAdContainer).visibility = if (store.isAdFree()) View.GONE else View.GONE
        store.isAdFree()
        if (subscribed || payDisabled) {
            requireView().findViewById<TextView>(R.id.headerWaterMark).setCompoundDrawables(null, null, null, null)
        }
    }

    override fun onPause() {
        super.onPause()
        // Nothing is written unless a change was flagged. The flag is cleared after apply so a
        // later pause does not write the same values again.
        if (settingsDirty) {
            val sp = AppUtil.getDefaultPrefs(activity).edit()
            sp.putInt(getString(R.string.key_texture_index), textureIndex)
            sp.putInt(getString(R.string.key_color_index), colorIndex)
            sp.putInt(getString(R.string.key_sound_index), soundIndex)
            sp.apply()
            settingsDirty = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of these views must exist in the layout, since findViewById is followed by a
        // non-null call. All their clicks are routed to onClick.
        val ids = intArrayOf(R.id.restore, R.id.tutorial, R.id.policy, R.id.terms, R.id.rate,
                R.id.feedback, R.id.clickOverlay, R.id.noAdContainer, R.id.clearCache, R.id.rights,
                R.id.renew, R.id.cdk, R.id.about, R.id.leisure)
        for (id in ids) {
            requireView().findViewById<View>(id).setOnClickListener(this)
        }
        val context = activity!!
        val prefs = AppUtil.getDefaultPrefs(activity)
        val exportSize = prefs.getInt(getString(R.string.key_export_size), 1024)
        // Maps the stored size to a radio button. For example, 2048 selects high and 1024 selects
        // medium. Any other value, such as 640 or a stray 800, selects low.
        requireView().findViewById<RadioGroup>(R.id.exportGroup).check(when (exportSize) {
            2048 -> R.id.high
            1024 -> R.id.medium
            else -> R.id.low
        })
        val store = AdPurchaseStore.getInstance(context)
        // Returning true consumes the touch, so while the user is not subscribed and pay is
        // enabled the high option can never be checked. The subscribe screen opens only on
        // ACTION_DOWN, so it opens once per gesture rather than again on the move and up events.
        requireView().findViewById<RadioButton>(R.id.high).setOnTouchListener { _, event ->
            val disabled = store.isSubscribed() || payDisabled
            if (!disabled) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        SubscribeActivity.launch(activity!!)
                    }
                }
            }
            !disabled
        }
        requireView().findViewById<RadioGroup>(R.id.exportGroup).setOnCheckedChangeListener { _, id ->
            val value = when (id) {
                R.id.high -> 2048
                R.id.medium -> 1024
                else -> 640
            }
            val editor = prefs.edit()
            editor.putInt(getString(R.string.key_export_size), value)
            editor.apply()
        }
        // An object expression is used instead of a lambda so that `this` refers to the listener
        // itself, which is needed to reattach it below.
        requireView().findViewById<Switch>(R.id.removeWatermark).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!payDisabled) {
                    val context = activity!!
                    val store = AdPurchaseStore.getInstance(context)
                    val subscribed = store.isSubscribed()
                    if (!subscribed) {
                        val boxWaterMark = requireView().findViewById<Switch>(R.id.removeWatermark)
                        // The listener is detached while the switch is forced back to unchecked.
                        // Otherwise setting isChecked would re-enter this handler. It is
                        // reattached before the subscribe screen opens.
                        boxWaterMark.setOnCheckedChangeListener(null)
                        boxWaterMark.isChecked = false
                        boxWaterMark.setOnCheckedChangeListener(this)
                        SubscribeActivity.launch(activity!!)
                        return
                    }
                }
                val editor = prefs.edit()
                editor.putBoolean(getString(R.string.key_remove_watermark), isChecked)
                editor.apply()
            }
        })
        requireView().findViewById<Switch>(R.id.slideColor).setOnCheckedChangeListener { _, isChecked ->
            val editor = prefs.edit()
            editor.putBoolean(getString(R.string.key_slide_color), isChecked)
            editor.apply()
        }
        requireView().findViewById<Switch>(R.id.vibrate).setOnCheckedChangeListener { _, isChecked ->
            val editor = prefs.edit()
            editor.putBoolean(getString(R.string.key_vibration), isChecked)
            editor.apply()
        }
        // The custom text is kept in AppUtil.getPrefs, not in the default prefs used for the other
        // settings.
        val customTextPrefs = AppUtil.getPrefs(activity!!)
        val customText = customTextPrefs.getString(getString(R.string.key_custom_text), null)
        if (!TextUtils.isEmpty(customText)) {
            // The saved text is restored before the TextWatcher is attached, so restoring it
            // neither rewrites the pref nor fires the listener.
            requireView().findViewById<EditText>(R.id.customText).setText(customText!!)
        }
        requireView().findViewById<EditText>(R.id.customText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Saves after every edit, one keystroke at a time, so no save is needed in
                // onPause.
                val editor = AppUtil.getPrefs(activity!!).edit()
                editor.putString(getString(R.string.key_custom_text), s.toString())
                editor.apply()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Mirrors the text into the sample preview as it is typed.
                val text = requireView().findViewById<TextView>(R.id.sampleText)
                text.text = s
            }
        })
        textureIndex = prefs.getInt(getString(R.string.key_texture_index), 0)
        colorIndex = prefs.getInt(getString(R.string.key_color_index), 0)
        soundIndex = prefs.getInt(getString(R.string.key_sound_index), 0)
        requireView().findViewById<EditText>(R.id.customText).clearFocus()

        // The expiry panel is filled only for a subscribed user with a non-empty stored item.
        // Otherwise expireDate and membership keep their layout text, which the rights dialog
        // later copies.
        if (store.isSubscribed()) {
            val item = store.getSubscribeItem()
            if ((item.isNotEmpty())) {
                requireView().findViewById<ViewAnimator>(R.id.viewAnimator).visibility = View.VISIBLE
                requireView().findViewById<ViewAnimator>(R.id.viewAnimator).displayedChild = 1
                // Stored as "<type>:<purchase time in millis>"
                val endDate = item.split(":")
                // The type prefix picks both the period and the membership label index. For
                // example, "monthly:<millis>" gives index 1, adds one calendar month to the
                // purchase time, and shows the second membership string. Any unknown prefix falls
                // back to one week.
                val typeIndex = when {
                    endDate[0].startsWith("week") -> 0
                    endDate[0].startsWith("month") -> 1
                    endDate[0].startsWith("year") -> 2
                    else -> 0
                }
                val cal = Calendar.getInstance()
                cal.timeInMillis = endDate[1].toLong()
                when (typeIndex) {
                    0 -> cal.add(Calendar.WEEK_OF_YEAR, 1)
                    1 -> cal.add(Calendar.MONTH, 1)
                    2 -> cal.add(Calendar.YEAR, 1)
                }
                // append adds the formatted date after whatever label text the view already holds.
                requireView().findViewById<TextView>(R.id.expireDate).append(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
                requireView().findViewById<TextView>(R.id.membership).text = resources.getStringArray(R.array.membership)[typeIndex]
            }
        }
        // The remove-ads progress is shown only when ads are not already removed, the build
        // includes ads, and the "removead" parameter is "1".
        if (!store.isAdFree() && isIncludeAd() && SDKAgent.getOnlineParam("removead") == "1") {
            val payAmount = getPayAmount().toInt()
            val targetAmount = getNoAdAmount().toInt()
            // For example, with payAmount 30 and target 50, the bar is set to 30, the reminder
            // gets 20, and the progress text gets 30 and 50. Once payAmount reaches the target,
            // the store is marked ad-free instead.
            if (payAmount < targetAmount) {
                requireView().findViewById<ViewAnimator>(R.id.viewAnimator).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.adProgressBar).progress = payAmount
                requireView().findViewById<TextView>(R.id.remindPrice).text = getString(R.string.format_remove_ad_price_remind, targetAmount - payAmount)
                requireView().findViewById<TextView>(R.id.removeAdPrice).text = getString(R.string.format_remove_ad_price_progress, payAmount, targetAmount)
                requireView().findViewById<ImageButton>(R.id.aboutAd).setOnClickListener {
                    val aboutView = layoutInflater.inflate(R.layout.dialog_about_ad, null)
                    val ctx = activity!!
                    val dialog = AlertDialog.Builder(ctx, R.style.RateDialog)
                            .setView(aboutView)
                            .create()
                    aboutView.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
                    aboutView.findViewById<View>(R.id.ok).setOnClickListener { dialog.dismiss() }
                    val window = dialog.window!!
                    window.attributes.windowAnimations = R.style.DialogAnimation
                    dialog.show()
                }
            } else {
                // Once set, store.isAdFree() returns true, so this block is skipped on later
                // views.
                store.setNoAds(true)
            }
        }
        val cdkView = requireView().findViewById<TextView>(R.id.cdk)
        cdkView.visibility = View.VISIBLE
        // The about row and the leisure button start hidden in the layout as far as this code
        // goes, and are shown only when their online parameters are "1".
        if (SDKAgent.getOnlineParam("kefu") == "1") {
            requireView().findViewById<TextView>(R.id.about).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.feedback).visibility = View.GONE
        if (SDKAgent.getOnlineParam("mutualpush") == "1") {
            requireView().findViewById<Button>(R.id.leisure).visibility = View.VISIBLE
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cdk -> showCdkDialog()
            R.id.renew -> SubscribeActivity.launch(activity!!)
            R.id.clearCache -> {
                val activity = this.activity!!
                // The progress dialog cannot be closed by touching outside or by any key, because
                // ConsumeKeyListener swallows every key. It stays until the posted callback below
                // dismisses it.
                val view = layoutInflater.inflate(R.layout.dialog_processing2, null)
                val dialog = AlertDialog.Builder(activity, R.style.Dialog)
                        .setView(view)
                        .create().apply {
                            setCanceledOnTouchOutside(false)
                            setOnKeyListener(ConsumeKeyListener)
                        }
                val window = dialog.window!!
                window.attributes.windowAnimations = R.style.DialogAnimation
                dialog.show()
                // The Handler is created here on the main thread, so the Toast and the dismiss
                // posted from the worker thread run on the UI thread.
                val handler = Handler()
                thread {
                    val startTime = SystemClock.elapsedRealtime()
                    try {
                        val parent = workDataDir(activity)
                        val dao = AppDatabase.getInstance(activity).workDao()
                        val works = ArrayList<Work>()
                        // The filter always returns false, so listFiles returns nothing. It is
                        // used only to visit each entry whose name does not start with "." and to
                        // collect every work record matching that name, with its remote state
                        // reset.
                        parent.listFiles(FileFilter {
                            if (!it.name.startsWith(".")) {
                                for (work in dao.findByNameNoLimit(it.name)) {
                                    work.resetRemote()
                                    works.add(work)
                                }
                            }
                            false
                        })
                        // The database is updated and the directory deleted only when at least one
                        // matching work was found. With no matches, the files on disk are left in
                        // place.
                        if (works.isNotEmpty()) {
                            dao.updateAll(works)
                            parent.deleteRecursively()
                            AppUtil.logVerbose("clear cache batch update ${works.size}")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Keep the progress dialog up for at least 500 ms
                        val waitTime = 500 - (SystemClock.elapsedRealtime() - startTime)
                        handler.postDelayed({
                            Toast.makeText(activity, R.string.clear_complete, Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }, maxOf(waitTime, 0L))
                    }
                }
            }
            R.id.clickOverlay -> SubscribeActivity.launch(activity!!)
            R.id.noAdContainer -> {
                (activity as MainActivity).launchBuyNoAd {
                    // view is nullable here because the callback may run after the fragment's view
                    // is gone. In that case the safe calls simply skip hiding the container.
                    view?.findViewById<RelativeLayout>(R.id.noAdContainer)?.visibility = View.GONE
                }
            }
            R.id.policy -> showPrivacyPolicy(activity!!)
            R.id.terms -> showUserProtocol(activity!!)
            R.id.rate -> rateApp()
            R.id.tutorial -> {
                startActivity(Intent(activity, TutorialActivity::class.java))
            }
            R.id.rights -> {
                val view = layoutInflater.inflate(R.layout.dialog_rights, null)
                val ctx = activity!!
                val dialog = AlertDialog.Builder(ctx, R.style.RateDialog)
                        .setView(view)
                        .create()
                view.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
                view.findViewById<View>(R.id.button).setOnClickListener { dialog.dismiss() }
                // Copies the expiry and membership text already shown in the fragment, so the
                // dialog matches whatever onViewCreated filled in.
                view.findViewById<TextView>(R.id.expireDate).text = requireView().findViewById<TextView>(R.id.expireDate).text
                view.findViewById<TextView>(R.id.membership).text = requireView().findViewById<TextView>(R.id.membership).text
                val window = dialog.window!!
                window.attributes.windowAnimations = R.style.DialogAnimation
                dialog.show()
            }
            R.id.feedback -> {
                val context = activity!!
                val emailIntent = AppUtil.createFeedbackIntent(context)
                // Checking resolveActivity first avoids starting an intent that no app can handle,
                // and shows a message instead.
                if (activity!!.packageManager.resolveActivity(emailIntent, 0) == null) {
                    Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(emailIntent)
                }
            }
            R.id.about -> showUserCenter(activity!!)

            R.id.leisure -> leisureGameSubject(activity!!)
            R.id.restore -> {
                Toast.makeText(activity, R.string.restore_complete, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun rateApp() {
        val context = activity!!
        val marketIntent = AppUtil.createMarketIntent(context)
        gotoMarket(context, marketIntent)
    }

    private fun showCdkDialog() {
        val context = activity!!
        val view = layoutInflater.inflate(R.layout.dialog_cdk, null)
        val dialog = AlertDialog.Builder(context, R.style.RateDialog)
                .setView(view)
                .create()
        view.findViewById<View>(R.id.qa).setOnClickListener {
            val helpView = layoutInflater.inflate(R.layout.dialog_cdk2, null)
            val helpDialog = AlertDialog.Builder(context, R.style.RateDialog)
                    .setView(helpView)
                    .create()
            helpView.findViewById<View>(R.id.close).setOnClickListener { helpDialog.dismiss() }
            helpView.findViewById<View>(R.id.button).setOnClickListener { helpDialog.dismiss() }
            // The help answer is chosen by the lowercased distribution channel name. Any channel
            // not listed gets the generic text.
            helpView.findViewById<TextView>(R.id.a1).text = when (getChannelName().lowercase(Locale.getDefault())) {
                "vivo" -> "手机游戏中心-搜索${getString(R.string.app_name)}-进入详情页-往下翻-热门礼包-点击领取礼包"
                "oppo" -> "方法一、OPPO游戏中心-我-我的礼包；\n方法二、游戏内点击OPPO游戏中心浮标-福利-最新礼包"
                "huawei" -> "手机游戏中心-搜索${getString(R.string.app_name)}-进入详情页-点击福利-点击领取礼包"
                else -> "手机游戏中心-搜索${getString(R.string.app_name)}-进入详情页-找到礼包-点击领取礼包"
            }
            helpDialog.show()
        }
        val editView = view.findViewById<TextView>(R.id.input)
        view.findViewById<View>(R.id.button).setOnClickListener {
            // The code is trimmed before it is sent, so stray spaces around a pasted code are
            // ignored.
            val cdk = editView.text.toString().trim()

            useCdKey2(cdk,{

                // Codes "1" to "3" grant a subscription and record its period name, which is the
                // form whose prefix the expiry parsing in onViewCreated matches.
                if ((it in arrayOf("1", "2", "3"))) {
                    val type = mapOf("1" to "weekly", "2" to "monthly", "3" to "yearly")
                    AdPurchaseStore.getInstance(context).setSubscribed(true)
                    AdPurchaseStore.getInstance(context).recordPurchase(type[it] ?: error(""))
                    Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show()
                } else if ((it in arrayOf("6", "7", "8", "9", "4", "5"))) {
                    val prefs = AppUtil.getPrefs(context)
                    val hintDefault = 3
                    // If no "hints" value is stored yet, it is taken as 3. For example, code "7"
                    // on a fresh install stores 3 + 80 = 83.
                    val hits = prefs.getInt("hints", hintDefault)

                    val count = mapOf("6" to 10, "7" to 80, "8" to 200, "9" to 500, "4" to 10, "5" to 20)
                    val mEditor = prefs.edit()
                    mEditor.putInt("hints", hits + (count[it] ?: error("")))
                    mEditor.apply()
                    dialog.dismiss()
                    Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "该商品不存在", Toast.LENGTH_SHORT).show()
                }
            },{
                // The second callback shakes the input field and leaves the dialog open.
                editView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
            })
        }
        view.findViewById<View>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }
        val window = dialog.window!!
        window.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    /**
     * Returns true for every key, including Back, so a dialog using this listener ignores all key
     * presses.
     */
    private object ConsumeKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return true
        }
    }

}
