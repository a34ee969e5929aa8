/*
 * Hosts the color-by-number painting screen for one stored Work and ties the paint view, the
 * number list, the palette, the sound and texture settings, hints and ads together. openWork and
 * openWorkItem start it with an EXTRA_ID; onCreate loads that Work from the database, reads hints
 * and sound settings, and for non-premium users sets up ad timers and local broadcast receivers.
 * It then calls setupPaintView, which starts a background WorkPictureLoader thread. PaintView
 * callbacks (onColorSelected, onProgressChanged, onBusyChanged) drive CircleAdapter and the
 * progress UI. saveWork writes a JPEG snapshot and the adapter's done and changed colors back to
 * the Work row on a worker thread. PaletteAdapter writes replacement colors into the shared
 * CircleAdapter.
 */
package com.ixtafen.colorbynumber

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.newWorkFile
import com.ixtafen.colorbynumber.data.paletteAvaible
import com.ixtafen.nopaint.GestureTransformer
import com.ixtafen.nopaint.PaintView
import com.pelnenex.nopaint.InAppConfig
import com.yifants.sdk.SDKAgent
import kotlinx.android.synthetic.main.activity_color.*
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Acts as the paint view's callback, the intercept layout's callback and the gesture matrix
 * listener, so those views report into this activity's fields and adapters.
 */
class ColorActivity : BillingActivity(true), PaintView.PaintCallback, InterceptConstraintLayout.InterceptCallback, GestureTransformer.OnMatrixChangedListener {

    companion object {
        /**
         * Elapsed-realtime stamp of the last launch, shared by openWork and openWorkItem because
         * it lives in the companion. It spans every instance and debounces double taps across both
         * entry points.
         */
        private var lastLaunchTime: Long = 0

        /**
         * Holds the activity only through a WeakReference so the loader thread does not keep it
         * alive. work is read here on the caller's thread, so it must already be assigned;
         * onCreate calls this through setupPaintView after findById. The thread is returned so
         * onDestroy can interrupt it.
         */
        fun loadWork(activity: ColorActivity): Thread {
            val reference = WeakReference(activity)
            val applicationContext = activity.applicationContext
            val work = activity.work
            return thread {
                WorkPictureLoader(work, applicationContext, reference).invoke()
            }
        }

        /**
         * A toast is shown when there is no network. Otherwise the screen is launched only for a
         * real id (not -1) and only if more than 1200 ms have passed since the last launch.
         * Example: taps at 5000 ms and 5800 ms give a gap of 800, which is not above 1200, so the
         * second tap does nothing.
         */
        fun openWork(context: Context, id: Long) {
            if (!AppUtil.isNetworkConnected(context)) {
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show()
            } else if (id != -1L && SystemClock.elapsedRealtime() - lastLaunchTime > 1200) {
                lastLaunchTime = SystemClock.elapsedRealtime()
                context.startActivity(Intent(context, ColorActivity::class.java).putExtra("EXTRA_ID", id))
            }
        }


        // Field access for WorkPictureLoader and SoundSelectionListener.
        fun setTempFile(activity: ColorActivity, file: File?) { activity.tempFile = file }
        fun getPlayer(activity: ColorActivity) = activity.mediaPlayer
        fun getSoundIds(activity: ColorActivity) = activity.soundIds
        fun getSoundIndex(activity: ColorActivity) = activity.soundIndex
        fun setSoundIndex(activity: ColorActivity, index: Int) { activity.soundIndex = index }
        fun isSoundEnabled(activity: ColorActivity) = activity.soundEnabled
        fun setSoundEnabled(activity: ColorActivity, enabled: Boolean) { activity.soundEnabled = enabled }

        /**
         * The network check applies only to works whose configUri starts with "http"; local
         * configs open offline. configUri is force-unwrapped, so a null value throws here.
         */
        fun openWorkItem(context: Context, work: Work) {
            if (work.configUri!!.startsWith("http") && !AppUtil.isNetworkConnected(context)) {
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show()
            } else if (SystemClock.elapsedRealtime() - lastLaunchTime > 1200) {
                lastLaunchTime = SystemClock.elapsedRealtime()
                // A Work without an id is looked up by name on the calling thread. If no row
                // matches, the id becomes -1 and nothing is launched, although lastLaunchTime has
                // already been updated.
                val id = if (work.id == null) {
                    val found = AppDatabase.getInstance(context).workDao().findByName(work.name)
                    if (found == null) -1L else found.id!!
                } else work.id!!
                if (id != -1L) {
                    context.startActivity(Intent(context, ColorActivity::class.java).putExtra("EXTRA_ID", id))
                }
            }
        }
    }

    /**
     * True while saveWork runs; onBackPressed ignores presses during that time.
     */
    private var busy: Boolean = false
    /**
     * Assigned in onCreate from findById; the receivers, saveWork and loadWork all read it
     * afterwards.
     */
    private lateinit var work: Work

    /**
     * Set only when the palette reward ad was actually shown. It makes rewardReceiver unlock the
     * palette for this work instead of granting hints.
     */
    private var paletteRewardPending: Boolean = false
    /**
     * Makes only the first onResume finish the activity recorded in AppUtil.
     */
    private var checkPendingActivity: Boolean = true
    /**
     * When true, onResume restarts the polling for a ready hint video.
     */
    private var hintTimerEnabled: Boolean = false
    /**
     * When true, onPause leaves the music playing; every onResume clears it again.
     */
    private var pauseSuppressed: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Becomes true once the ad_time delay has elapsed. onBusyChanged then schedules the ad dialog
     * the next time painting goes idle.
     */
    private var adAllowed: Boolean = false
    /**
     * Records that onPause stopped the music, so onResume restarts only what it paused.
     */
    private var pauseMusic: Boolean = false
    /**
     * The ad_time delay in milliseconds; onResume reuses it to repost adRunnable after
     * cancelPendingAd removed it.
     */
    private var adTimer: Long = 0
    /**
     * The runnable that sets adAllowed. cancelPendingAd removes it from the handler but keeps the
     * field, so onResume can post it again.
     */
    private var adRunnable: Runnable? = null
    private var delayedTask: Runnable? = null
    /**
     * Set by CircleAdapter when a number is picked: true if that number's color is already in
     * doneColors. The hint button then shows a toast instead of consuming a hint.
     */
    var currentColorFilled: Boolean = false
    /**
     * Gates both showAdHintAnimation and onBusyChanged; the animation clears it, so it runs once
     * per set.
     */
    private var adHintPending: Boolean = false
    private var paletteUnlocked: Boolean = false
    private var autoFillVisible: Boolean = false

    /**
     * The number-list adapter. onColorSelected and PaletteAdapter use it null-safely; saveWork,
     * showDoneIfComplete and the fillAll click force-unwrap it.
     */
    var circleAdapter: CircleAdapter? = null
    /**
     * Subscription state, read in onCreate and again in every onResume. While it is true, setHints
     * keeps the count only in memory.
     */
    private var isPremium: Boolean = false

    /**
     * Handles ACTION_AD_REWARD. If a palette reward is pending, it sets bit 1 of unlockFlags,
     * stamps updatedAt and writes the row. Otherwise it adds rewardType hints when that value is
     * positive. LocalBroadcastManager delivers on the main thread, so the database update runs
     * there.
     */
    private val rewardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (paletteRewardPending) {
                paletteRewardPending = false
                paletteUnlocked = true
                // OR-ing keeps any other flag bits; for example, flags 4 become 5.
                work.unlockFlags = work.unlockFlags or 1
                work.updatedAt = System.currentTimeMillis()
                AppDatabase.getInstance(applicationContext).workDao().update(work)
                Adjust.trackEvent(AdjustEvent("o8tpq2"))
            } else {
                AppUtil.logVerbose("reward $rewardType")
                if (rewardType > 0) {
                    setHints(hints + rewardType)
                }
                // Resets to the default so a later reward without an explicit type grants one
                // hint. Example: the adHint button sets 2, the reward adds 2 hints, and the type
                // returns to 1.
                rewardType = 1
            }
        }
    }
    /**
     * Handles ACTION_AD_ERROR. It acts only while a reward load is in progress, removing the
     * spinner and touch blocking on the UI thread and clearing isLoading.
     */
    private val errorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isLoading) {
                AppUtil.runAsync {
                    runOnUiThread {
                        progressVisible = false
                        interceptLayout.setIntercept(false)
                        progress.visibility = View.GONE
                        isLoading = false
                    }
                }
            }
        }
    }
    /**
     * True while the spinner from tryLoadRewardAd is up; onResume hides the spinner and clears
     * this flag when the user comes back from the ad.
     */
    private var progressVisible: Boolean = false
    /**
     * Parsed from the "video_tips" online parameter; it keeps its previous value when the text is
     * not a number.
     */
    private var videoTipsDelay: Long = 0
    /**
     * Set when cancelPendingAd removed the ad timer. onResume then posts it again with the full
     * adTimer delay, not the time that remained.
     */
    private var resumeAdPending: Boolean = false
    private var videoTipsEnabled: Boolean = false
    /**
     * Created with the activity on the main thread, so every postDelayed here runs on the UI
     * thread; onDestroy removes all of its callbacks.
     */
    var handler = Handler()
    /**
     * True when the tutorial was launched during this onCreate. It skips both the ad_time timer
     * and the detail-page interstitial in onResume.
     */
    private var tutorialShown: Boolean = false
    /**
     * When set, the next onResume grants 3 hints and clears it.
     */
    private var hintRewardPending: Boolean = false
    /**
     * Set 600 ms after the fit button is used; the next matrix change then re-enables the button.
     */
    var fitScreenPending: Boolean = false
    /**
     * Set just before ShareActivity starts, so onStop finishes this screen.
     */
    private var finishOnStop: Boolean = false

    /**
     * True from tryLoadRewardAd until the next onResume or an ad error broadcast.
     */
    private var isLoading: Boolean = false
    /**
     * The first progress report comes from loading the work, so it must not trigger the completion
     * celebration; onProgressChanged clears this flag after every call.
     */
    private var firstRun = true
    /**
     * soundIndex indexes this array. Slot 0 holds 0 and stands for "no sound"; slots 1 to 10 are
     * raw sound resources.
     */
    private val soundIds: Array<Int> = arrayOf(0, R.raw.sound_1, R.raw.sound_2, R.raw.sound_3, R.raw.sound_4,
            R.raw.sound_5, R.raw.sound_6, R.raw.sound_7, R.raw.sound_8, R.raw.sound_9, R.raw.sound_10)

    /**
     * A polling timer that runs on its own thread; it is cancelled in onPause and onDestroy.
     */
    private var hintTimer: Timer? = null
    /**
     * The pending post that opens the ad dialog; cancelPendingAd removes it.
     */
    private var rewardRunnable: Runnable? = null
    private var adDialogPending: Boolean = false

    /**
     * Set through the companion by the loader. onDestroy deletes it when the paint view never
     * finished initializing.
     */
    private var tempFile: File? = null
    /**
     * Once set, it stops onBusyChanged from scheduling another ad dialog and stops cancelPendingAd
     * from removing the ad timer.
     */
    private var rewardDialogShowing: Boolean = false

    /**
     * The number of hints the next reward broadcast grants: 1 by default, 2 from the hint buttons,
     * and -1 from the ad dialog, which grants none.
     */
    private var rewardType = 1
    private var soundEnabled = false
    private var soundIndex = 0
    private var showDetailAd = true
    /**
     * The starting count, used when prefs have no "hints" entry yet.
     */
    private var hints = 3

    var loadThread: Thread? = null

    /**
     * Premium users get only an in-memory update, with no UI refresh and no prefs write. For
     * others, a negative value is ignored entirely; otherwise the UI is refreshed and the count is
     * persisted. Example: with 0 hints, setHints(-1) changes nothing.
     */
    private fun setHints(value: Int) {
        if (isPremium) {
            hints = value
        } else if(value >= 0) {
            updateHintUi(value)
            hints = value
            val editor = AppUtil.getPrefs(this).edit()
            editor.putInt("hints", value)
            editor.apply()
        }
    }

    /**
     * A non-cancelable prompt whose OK button shows the pause-page interstitial. rewardType is set
     * to -1 so any reward broadcast that follows grants no hints and only resets the type to 1.
     */
    private fun showAdDialog() {
        rewardDialogShowing = true
        val view = layoutInflater.inflate(R.layout.dialog_ad, null)
        val dialog = AlertDialog.Builder(this, R.style.Dialog).setCancelable(false).setView(view).create()
        view.findViewById<View>(R.id.ok).setOnClickListener {
            Adjust.trackEvent(AdjustEvent("aq67lh"))
            showInterstitial(SDKAgent.getPAGE_PAUSE())
            dialog.dismiss()
            adDialogPending = false
        }
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        rewardType = -1
        dialog.show()
    }

    /**
     * Offers to unlock the palette, either by subscribing or by watching a "color" reward video.
     * The watch button is enabled only if that video is ready. The flag is set only when the ad
     * really showed, so rewardReceiver takes the palette branch.
     */
    private fun showColorsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_colors, null)
        val videoView = dialogView.findViewById<MyVideoView>(R.id.video)
        videoView.setVideoURI(Uri.parse("android.resource://$packageName/2131689472"))
        videoView.setAutoStart(false)
        val dialog = AlertDialog.Builder(this, R.style.Dialog).setView(dialogView).create()
        dialogView.findViewById<View>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.subscribe).setOnClickListener {
            SubscribeActivity.launch(this)
            dialog.dismiss()
        }
        dialog.setOnShowListener {
            // The preview video starts 200 ms after the dialog is shown, not at creation, because
            // autostart is turned off.
            handler.postDelayed({
                videoView.startPlayback()
            }, 200)
        }
        val watchAd = dialogView.findViewById<View>(R.id.watch_ad)
        watchAd.isEnabled = isVideoReady("color")
        watchAd.setOnClickListener {
            if (tryLoadRewardAd("color")) {
                paletteRewardPending = true
            }
            dialog.dismiss()
        }
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    private fun showSoundDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_sounds, null)
        val dialog = AlertDialog.Builder(this, R.style.Dialog).setView(view).create()
        view.findViewById<View>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.ok).setOnClickListener {
            dialog.dismiss()
        }
        // True unless "pay_estimate" is "1" and the user is not premium. Example: with the param
        // "1" and no subscription, the value is false, so the premium row and the subscribe action
        // appear; for a premium user, or with any other param value, it is true and both are
        // hidden.
        val hidePremium = (SDKAgent.getOnlineParam("pay_estimate") == "1" && !isPremium).not()
        view.findViewById<View>(R.id.subscribe).setOnClickListener {
            if (hidePremium) {
                dialog.dismiss()
            } else {
                SubscribeActivity.launch(this)
            }
        }
        view.findViewById<View>(R.id.premium).visibility = if (hidePremium) View.GONE else View.VISIBLE
        val viewSwitcher = view.findViewById<ViewSwitcher>(R.id.viewSwitcher)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Ref holders let SoundSelectionListener write the chosen index and a changed flag that
        // the dismiss listener reads afterwards.
        val changed = Ref.BooleanRef()
        val currentIndex = Ref.IntRef().apply { element = soundIndex }
        recyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false)
        val onSoundSelected = SoundSelectionListener(recyclerView, this, currentIndex, changed, viewSwitcher)
        recyclerView.adapter = SoundAdapter(this, soundIndex, onSoundSelected, hidePremium)
        // Only a subscriber adopts the index picked in the dialog. For others, the player is
        // rebuilt from soundIndex as it now stands: at index 0 it is reset and the sound button is
        // deselected; otherwise the raw file is loaded, prepared synchronously and restarted if
        // sound is on. soundIndex is persisted on every dismiss, even when nothing changed.
        dialog.setOnDismissListener {
            if (changed.element) {
                if (PurchaseHelper.getInstance(this).isSubscribed()) {
                    soundIndex = currentIndex.element
                } else if (soundIndex == 0) {
                    mediaPlayer?.reset()
                    sound.isSelected = false
                } else {
                    mediaPlayer!!.reset()
                    val afd = resources.openRawResourceFd(soundIds[soundIndex])
                    mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The descriptor is closed right after setDataSource has been given its offset
                    // and length.
                    afd.close()
                    mediaPlayer!!.prepare()
                    if (soundEnabled) {
                        startSound()
                    }
                }
            }
            val editor = AppUtil.getDefaultPrefs(this).edit()
            editor.putInt(getString(R.string.key_sound_index), soundIndex)
            editor.apply()
        }
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    /**
     * The preview uses the saved texture index and tint index. The drawable name is 1-based, so
     * index 0 loads "texture_1", and the tint index selects an entry of the tintColors array. Both
     * pickers share the drawable and record a new index through their callbacks; onReset leads to
     * the subscription screen.
     */
    private fun showTextureDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_textures, null)
        val dialog = AlertDialog.Builder(this, R.style.Dialog).setView(view).create()
        view.findViewById<View>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }
        val hidePremium = (SDKAgent.getOnlineParam("pay_estimate") == "1" && !isPremium).not()
        view.findViewById<View>(R.id.premium).visibility = if (hidePremium) View.GONE else View.VISIBLE

        val textureIndex = AppUtil.getDefaultPrefs(this).getInt(getString(R.string.key_texture_index), 0)
        val bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("texture_${textureIndex + 1}", "drawable", packageName))

        val colorIndex = AppUtil.getDefaultPrefs(this).getInt(resources.getString(R.string.key_color_index), 0)
        val tintColor = Color.parseColor(resources.getStringArray(R.array.tintColors)[colorIndex])
        val drawable = TexturedPathDrawable(this, bitmap, tintColor)
        view.findViewById<ImageView>(R.id.preview).setImageDrawable(drawable)

        var newTextureIndex = textureIndex
        var newColorIndex = colorIndex
        // Textures count as unlocked when premium is hidden or the key_texture pref is true.
        val textureUnlocked = hidePremium || AppUtil.getPrefs(this).getBoolean(getString(R.string.key_texture), false)
        val textureContainer = view.findViewById<RecyclerView>(R.id.textureContainer)
        textureContainer.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        textureContainer.adapter = TextureAdapter(this, drawable, textureIndex, textureUnlocked, object : SelectionCallback {
            override fun onReset() {
                SubscribeActivity.launch(this@ColorActivity)
                dialog.dismiss()
            }

            override fun onIndexChanged(index: Int) {
                newTextureIndex = index
            }
        }, hidePremium)

        val colorContainer = view.findViewById<RecyclerView>(R.id.colorContainer)
        colorContainer.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        colorContainer.adapter = ColorPickerAdapter(this, drawable, colorIndex, textureUnlocked, object : SelectionCallback {
            override fun onReset() {
                SubscribeActivity.launch(this@ColorActivity)
                dialog.dismiss()
            }

            override fun onIndexChanged(index: Int) {
                newColorIndex = index
            }
        })

        view.findViewById<View>(R.id.ok).setOnClickListener {
            dialog.dismiss()
        }
        // Nothing happens unless one of the two indexes changed. A new bitmap is decoded only when
        // the texture changed; otherwise null is passed alongside the new tint. Both indexes are
        // then saved.
        dialog.setOnDismissListener {
            if (newTextureIndex != textureIndex || newColorIndex != colorIndex) {
                val bitmap: Bitmap? = if (newTextureIndex != textureIndex) {
                    BitmapFactory.decodeResource(resources, resources.getIdentifier("texture_${newTextureIndex + 1}", "drawable", packageName))
                } else null
                val tintColor = Color.parseColor(resources.getStringArray(R.array.tintColors)[newColorIndex])
                colorView.setBitmap(bitmap, tintColor)

                val editor = AppUtil.getDefaultPrefs(this).edit()
                editor.putInt(getString(R.string.key_texture_index), newTextureIndex)
                editor.putInt(getString(R.string.key_color_index), newColorIndex)
                editor.apply()
            }
        }
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    /**
     * Shows the spinner and blocks touches before asking for the ad. If the ad shows, the UI stays
     * blocked until onResume or the error receiver clears it. If it does not show, the UI is
     * restored right away, but isLoading stays true until the next onResume. The return value
     * tells the caller whether the ad appeared.
     */
    private fun tryLoadRewardAd(placement: String = SDKAgent.getPAGE_PAUSE()): Boolean {
        isLoading = true
        progressVisible = true
        interceptLayout.setIntercept(true)
        progress.visibility = View.VISIBLE
        val shown = showAd(placement)
        if (shown) {
            cancelDelayedTask()
        } else {
            progressVisible = false
            interceptLayout.setIntercept(false)
            progress.visibility = View.GONE
        }
        return shown
    }

    /**
     * Replaces any earlier timer. After 2 s, and then every 8 s, it checks whether the "free"
     * video is ready; once ready, it enables both hint controls on the UI thread and cancels
     * itself. this@apply refers to the Timer, not the task.
     */
    private fun startHintTimer() {
        hintTimer?.cancel()
        hintTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (isVideoReady("free")) {
                        runOnUiThread {
                            hint.isEnabled = true
                            hintCount.isEnabled = true
                        }
                        this@apply.cancel()
                        hintTimer = null
                    }
                }
            }, 2000, 8000)
        }
    }

    /**
     * Only the 1st, 5th and 10th completion send an analytics event; every other count sends
     * nothing.
     */
    private fun trackCompleteEvent(count: Int) {
        when (count) {
            1 -> Adjust.trackEvent(AdjustEvent("gevqqi"))
            5 -> Adjust.trackEvent(AdjustEvent("4i7dpr"))
            10 -> Adjust.trackEvent(AdjustEvent("82ivos"))
        }
    }

    /**
     * The default argument reads hints at call time. For a non-premium user who has no hints left,
     * or whose current color is already filled, a missing "free" video starts the polling timer
     * and sets hintTimerEnabled so onResume restarts it.
     */
    fun updateHintUi(count: Int = hints) {
        hintCount.isSelected = false
        hintCount.text = if (hintCount.isSelected) "AD" else count.toString()
        hint.isEnabled = true
        hintCount.isEnabled = hint.isEnabled

        if ((count == 0 || currentColorFilled) && !isPremium) {
            val videoReady = isVideoReady("free")
            hintCount.isEnabled = true
            hint.isEnabled = true
            if (!videoReady) {
                hintTimerEnabled = true
                startHintTimer()
            }
        }
    }

    /**
     * palette.isSelected mirrors the open state, which onBackPressed checks. Showing starts one
     * full container height below its resting position, slides up over 180 ms and becomes visible
     * at the start. Hiding slides down, then sets INVISIBLE rather than GONE, so the height stays
     * known for the next show. Each call replaces the animator's listener.
     */
    private fun setPaletteVisible(visible: Boolean) {
        palette.isSelected = visible
        if (visible) {
            paletteContainer.translationY = paletteContainer.height.toFloat()
            paletteContainer.animate().setInterpolator(LinearOutSlowInInterpolator())
                    .setDuration(180).translationY(0f).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            paletteContainer.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            val rect = Rect()
                            paletteContainer.getHitRect(rect)
                        }
                    }).start()
        } else {
            paletteContainer.animate().setInterpolator(FastOutLinearInInterpolator()).setDuration(180)
                    .translationY(paletteContainer.height.toFloat()).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            paletteContainer.visibility = View.INVISIBLE
                        }
                    }).start()
        }
    }

    /**
     * Also hides the hint counter. It is called in onCreate and in every onResume while
     * subscribed.
     */
    private fun applyPremiumState() {
        isPremium = true
        paletteUnlocked = true
        hintCount.visibility = View.GONE
    }

    /**
     * Set once the loaded work's finished state has been shown.
     */
    var finishShown = false

    /**
     * After loading: a work that is already complete shows its done button in place of the percentage.
     */
    fun showDoneIfComplete() {
        finishShown = true
        // The work counts as complete when every default color is in doneColors; an empty color
        // list also passes. circleAdapter must be set by now.
        if (colorView.defaultColors.all { it in circleAdapter!!.doneColors }) {
            percent.visibility = View.GONE
            doneContainer.findViewById<View>(R.id.done).visibility = View.VISIBLE
        }
    }

    fun checkVideoTipsDelay() {
        if (!isPremium && !isLoading) {
            videoTipsDelay.compareTo(0L)
        }
    }

    /**
     * Stops the ad flow. It clears adAllowed and removes the pending dialog post. Unless the ad
     * dialog is showing, it also removes the ad timer and sets resumeAdPending so onResume reposts
     * it. It returns true only in that second case.
     */
    private fun cancelPendingAd(): Boolean {
        var cancel = false
        adAllowed = false
        val dialogRunnable = rewardRunnable
        if (dialogRunnable != null) {
            handler.removeCallbacks(dialogRunnable)
            rewardRunnable = null
        }
        val timeRunnable = adRunnable
        if (timeRunnable != null && !rewardDialogShowing) {
            handler.removeCallbacks(timeRunnable)
            cancel = true
            resumeAdPending = true
        }
        return cancel
    }

    private fun cancelDelayedTask() {
        val task = delayedTask
        if (task != null) {
            handler.removeCallbacks(task)
            delayedTask = null
        }
    }

    /**
     * Runs once per adHintPending. The hint slides right by its own width over 500 ms and is then
     * hidden. The listener removes itself at the end because the view's shared animator would
     * otherwise call it on later animations.
     */
    private fun showAdHintAnimation() {
        if (!adHintPending) {
            return
        }
        adHintPending = false
        adHint.visibility = View.VISIBLE
        adHint.translationX = 0f
        adHint.animate().translationX(adHint.width.toFloat()).setDuration(500).apply {
            setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    setListener(null)
                    adHint.visibility = View.GONE
                }
            })
            start()
        }
    }

    /**
     * The callback is registered before loading starts. Touches are blocked here and nothing in
     * this method unblocks them.
     */
    private fun setupPaintView() {
        colorView.setCallback(this@ColorActivity)
        interceptLayout.setIntercept(true)
        loadThread = loadWork(this)
    }

    /**
     * The snapshot is captured on a worker thread at half the screen width, capped at 720; for
     * example, 1080 px gives 540 and 1600 px gives 720. A snapshot path is created only once per
     * work, and any old paint file is deleted. The canvas is painted before colorView.reset, so
     * the snapshot shows the work as painted.
     */
    private fun saveWork(resetPaint: Boolean = false, callback: (() -> Unit)? = null) {
        busy = true
        interceptLayout.setIntercept(true)
        progress.visibility = View.VISIBLE
        thread {
            try {
                val width = resources.displayMetrics.widthPixels
                val captureWidth = Math.min(width / 2, 720)
                val bitmap = colorView.captureBitmap(captureWidth)
                if (work.snapshotPath == null) {
                    work.snapshotPath = newWorkFile(this).absolutePath
                }
                if (!work.paintPath.isNullOrBlank()) {
                    File(work.paintPath).delete()
                    work.paintPath = null
                }
                val canvas = Canvas(bitmap)
                // DST_ATOP with opaque white composites the capture over white and makes it fully
                // opaque, so transparent areas come out white in the JPEG.
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_ATOP)
                canvas.setBitmap(null)

                val file = File(work.snapshotPath)
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
                }

                if (resetPaint) {
                    colorView.reset()
                }

                // Colors are stored as signed hex Ints, so opaque colors get a minus sign. For
                // example, 0xFFFF0000 is -65536 and becomes "-10000", and changeColors entries
                // become "key:value" pairs.
                work.doneColors = circleAdapter!!.doneColors.joinToString(",") { it.toString(16) }
                work.changeColors = circleAdapter!!.changeColors
                        .map { (key, value) -> "${key.toString(16)}:${value.toString(16)}" }.joinToString(",")
                work.updatedAt = System.currentTimeMillis()
                work.accessFlag = 0
                work.operateOrder = colorView.operateOrder.joinToString(",", transform = ToHexTrimmedFunction)
                AppDatabase.getInstance(this@ColorActivity).workDao().update(work)
                runOnUiThread {
                    interceptLayout.setIntercept(false)
                    progress.visibility = View.GONE
                    colorView.modified = false
                }
                // The callback runs on this worker thread, after the UI reset has been posted and
                // before busy is cleared.
                callback?.invoke()
                busy = false
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
            }
        }
    }

    /**
     * Ignores the index: the number currently selected is marked done and the selection moves to
     * the next number that is not yet done.
     */
    override fun onColorSelected(index: Int) {
        circleAdapter?.moveToNextUnfilled()
    }

    /**
     * A progress value of 1 or more means the picture is complete. The celebration, the success
     * interstitial (450 ms later, if not ad-free), the rating and gift logic and the doneCount
     * increment run only after the first report. The completion counter, the buy-no-ads check and
     * the done button run on every complete report, including a work that loads already complete.
     */
    override fun onProgressChanged(progress: Float) {
        waveView.waterLevelRatio = progress
        if (progress >= 1) {
            if (!firstRun) {
                doneContainer.visibility = View.INVISIBLE
                animationView.visibility = View.VISIBLE
                animationView.setOnClickListener { onClick(animationView) }
                colorView.fitToView()
                handler.postDelayed({
                    cheerAnimationView.visibility = View.VISIBLE
                    cheerAnimationView.playAnimation()
                }, 200)
                if (!PurchaseHelper.getInstance(this).isAdFree()) {
                    handler.postDelayed({
                        showAd("iv:success")
                    }, 450)
                }

                val prefs = AppUtil.getPrefs(this)
                val doneCount = prefs.getInt("doneCount", 1)
                // The rating prompt is requested once, when doneCount is at least 3; the "rate"
                // flag prevents repeats.
                if (!prefs.getBoolean("rate", false) && doneCount >= 3) {
                    AppUtil.setShowRate(true)
                    val editor = prefs.edit()
                    editor.putBoolean("rate", true)
                    editor.apply()
                }
                prefs.getLong("cancelRateDate", 0)
                val editor = prefs.edit()
                editor.putInt("doneCount", doneCount + 1)
                editor.apply()

                // 弹出限免
                if (SDKAgent.getOnlineParam("pay_estimate") == "1") {
                    if (doneCount == 1) {
                        AppUtil.setShowGift(true)
                        val editor = prefs.edit()
                        editor.putLong("showGiftDate", System.currentTimeMillis())
                        editor.apply()
                    } else {
                        // After the first completion, the limit offer becomes eligible every 5
                        // completions counted from showLimitStartCount, and at most once per 12
                        // hours (43,200,000 ms) after showLimitDate. Example: with a start of 2,
                        // doneCount 7 gives (7-2)%5 == 0 and qualifies; 8 does not.
                        val start = prefs.getInt("showLimitStartCount", 0)
                        if (start > 0 && (doneCount - start) % 5 == 0) {
                            val lastShow = prefs.getLong("showLimitDate", 0)
                            if (lastShow == 0L || lastShow + 1000L * 60 * 60 * 12 - System.currentTimeMillis() <= 0) {
                                AppUtil.setShowLimit(true)
                            }
                        }
                    }
                }
            }
            val prefs = AppUtil.getPrefs(this)
            val completeCount = prefs.getInt("completeCount", 0) + 1
            trackCompleteEvent(completeCount)
            val editor = prefs.edit()
            editor.putInt("completeCount", completeCount)
            editor.apply()
            // The buy-no-ads prompt needs a non-premium user who is not ad-free, at least 2
            // completions, no earlier prompt, and an interstitial shown before.
            if (!isPremium && !PurchaseHelper.getInstance(this).isAdFree() && completeCount >= 2) {
                if (!prefs.getBoolean("showBuyNoAds", false)
                        && prefs.getBoolean(getString(R.string.key_has_show_interstitial), false)) {
                    AppUtil.setShowBuyNoAds(true)
                }
            }

            percent.visibility = View.GONE
            doneContainer.findViewById<View>(R.id.done).visibility = View.VISIBLE
        } else {
            // The percentage is truncated, not rounded: 0.457 shows "45%". Above 0.6, the changed
            // colors are passed to the paint view.
            percent.text = "${(progress * 100).toInt()}%"
            checkVideoTipsDelay()
            if (progress > 0.6f && circleAdapter != null) {
                colorView.setChangeColor(circleAdapter!!.changeColors)
            }
        }
        firstRun = false
    }

    /**
     * Called when painting goes idle (busyChanged false) while ads are allowed and a pause
     * interstitial is available. The dialog is scheduled 300 ms later. The runnable clears
     * adAllowed and both runnables, so one ad_time window leads to at most that one dialog.
     */
    override fun onBusyChanged(busyChanged: Boolean) {
        if (adAllowed && !rewardDialogShowing && !busyChanged && !adHintPending
                && hasInterstitial(SDKAgent.getPAGE_PAUSE())) {
            val runnable = Runnable {
                showAdDialog()
                adAllowed = false
                adRunnable = null
                rewardRunnable = null
            }
            rewardRunnable = runnable
            handler.postDelayed(runnable, 300)
        }
    }

    /**
     * A touch outside the intercepting layout's target closes the palette.
     */
    override fun onOutsideTouch() {
        setPaletteVisible(false)
    }

    /**
     * After the fit button is used, the first matrix change that comes at least 600 ms later
     * re-enables it.
     */
    override fun onMatrixChanged(matrix: Matrix, scaled: Boolean) {
        if (fitScreenPending) {
            fitScreenPending = false
            fitScreen.isEnabled = true
        }
    }

    /**
     * The checks run in order. Before the paint view is initialized, back works normally. An open
     * palette is only closed. Presses are ignored while a save runs. Modified work is saved, then
     * a list refresh and a pending interstitial are flagged before finishing. An unmodified work
     * marked for My Works only that never got a snapshot is deleted from the database.
     */
    override fun onBackPressed() {
        if (!colorView.inited) {
            super.onBackPressed()
            return
        }
        if (palette.isSelected) {
            setPaletteVisible(false)
            return
        }
        if (busy) {
            return
        }
        if (colorView.modified) {
            saveWork(callback = {
                BaseActivity.setNeedRefresh(true)
                AppUtil.setPendingInterstitial(!PurchaseHelper.getInstance(this).isAdFree())
                finish()
            })
        } else {
            if (work.showInMyWorkOnly) {
                if (work.snapshotPath == null) {
                    AppDatabase.getInstance(this).workDao().delete(work)
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Until the paint view is initialized, only the back button gets through; every other id
     * returns early.
     */
    override fun onClick(view: View) {
        if (!colorView.inited && view.id != R.id.back) {
            return
        }
        when (view.id) {
            R.id.animationView, R.id.done -> {
                // Opening the share screen is deferred until after a save with paint reset when
                // the work is modified; finishOnStop then closes this screen once it is hidden.
                val callback = {
                    finishOnStop = true
                    ShareActivity.start(this, work.id!!, colorView.modified)
                }
                if (colorView.modified) {
                    saveWork(true, callback)
                } else {
                    callback()
                }
            }
            R.id.auto2 -> colorView.autoFill()
            R.id.fillAll -> colorView.fillRegionsOf(circleAdapter!!.currentColor)
            R.id.fitScreen -> {
                fitScreen.isEnabled = false
                colorView.fitToView()
                handler.postDelayed({ fitScreenPending = true }, 600)
            }
            R.id.palette -> {
                if (isPremium || paletteUnlocked) {
                    setPaletteVisible(paletteContainer.visibility != View.VISIBLE)
                } else {
                    showColorsDialog()
                }
            }
            R.id.adHint -> {
                cancelPendingAd()
                rewardType = 2
                Adjust.trackEvent(AdjustEvent("xrvt1b"))
                tryLoadRewardAd()
                showAdHintAnimation()
            }
            // A hint is available when the current color is not filled and the user is premium or
            // has hints; for non-premium users, one hint is charged only when
            // colorView.isComplete() returns true. A filled color shows a toast. With no hints
            // left, a purchase or watch-ad dialog opens, and its layout depends on "pay_estimate".
            R.id.hint -> {
                if (!currentColorFilled && (isPremium || hints > 0)) {
                    if (colorView.isComplete() && !isPremium) {
                        setHints(hints - 1)
                    }
                } else if(currentColorFilled) {
                    Toast.makeText(this, "当前选中颜色已全部填完", Toast.LENGTH_SHORT).show()
                } else {
                    val old = SDKAgent.getOnlineParam("pay_estimate") == "1"
                    val dialogView = layoutInflater.inflate(if (old) R.layout.dialog_hint else R.layout.dialog_hint2, null)
                    val dialog = AlertDialog.Builder(this, R.style.RateDialog).setView(dialogView).create()
                    dialogView.findViewById<View>(R.id.close).setOnClickListener {
                        dialog.dismiss()
                    }
                    if (old) {
                        val priceViews = arrayOf<View>(dialogView.findViewById(R.id.price1),
                                dialogView.findViewById(R.id.price2),
                                dialogView.findViewById(R.id.price3),
                                dialogView.findViewById(R.id.price4))
                        // These SKU strings match onPurchasesUpdated: price1 to price4 map to "6"
                        // to "9", which grant 10, 80, 200 and 500 hints.
                        val priceIds = arrayOf(6, 7, 8, 9)
                        if (!isVideoReady("free")) {
                            dialogView.findViewById<View>(R.id.tips1).visibility = View.GONE
                            dialogView.findViewById<View>(R.id.watchAd).visibility = View.GONE
                        } else {
                            dialogView.findViewById<View>(R.id.watchAd).setOnClickListener {
                                rewardType = 2
                                Adjust.trackEvent(AdjustEvent("6eym3n"))
                                // rewardType 2 makes the coming reward broadcast add 2 hints.
                                tryLoadRewardAd("free")
                            }
                        }
                        for (i in 0 until priceViews.size) {
                            priceViews[i].setOnClickListener {
                                setPaintPurchase(priceIds[i].toString())
                                dialog.dismiss()
                            }
                        }
                    } else {
                        val watchAd = dialogView.findViewById<View>(R.id.watchAd)
                        watchAd.isEnabled = isVideoReady("free")
                        watchAd.setOnClickListener {
                            rewardType = 2
                            Adjust.trackEvent(AdjustEvent("6eym3n"))
                            tryLoadRewardAd("free")
                        }
                    }
                    dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
                    dialog.show()
                }
            }
            R.id.sound -> showSoundDialog()
            R.id.hatching -> showTextureDialog()
            else -> super.onClick(view)
        }
    }

    /**
     * Without a valid EXTRA_ID, the activity finishes before any other setup. The Work is read
     * synchronously on the main thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color)
        val id = intent.getLongExtra("EXTRA_ID", -1)
        if (id == -1L) {
            finish()
            return
        }

        work = AppDatabase.getInstance(this).workDao().findById(id)

        soundIndex = AppUtil.getDefaultPrefs(this).getInt(getString(R.string.key_sound_index), 0)
        soundEnabled = soundIndex > 0
        // The player always loads a real sound, at least sound_1, so it exists even when sound is
        // off. Example: soundIndex 0 loads sound_1 but soundEnabled stays false.
        mediaPlayer = MediaPlayer.create(applicationContext, soundIds[Math.max(1, soundIndex)]).apply { setAudioStreamType(AudioManager.STREAM_MUSIC) }
        sound.isSelected = soundEnabled

        isPremium = PurchaseHelper.getInstance(this).isSubscribed()
        if (isPremium) {
            applyPremiumState()
        } else {
            // When the config locks the palette, it is unlocked only if this work's palette is
            // available or the global key_palette pref is set; otherwise it is always unlocked.
            paletteUnlocked = if (InAppConfig.isPaletteLocked()) {
                work.paletteAvaible()
                        || AppUtil.getPrefs(this).getBoolean(getString(R.string.key_palette), false)
            } else {
                true
            }
        }

        paletteContainer.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        paletteContainer.adapter = PaletteAdapter(this)

        fitScreen.isEnabled = false

        // Restores the saved count, or 3 on the first run; for non-premium users this also draws
        // the hint UI.
        setHints(AppUtil.getPrefs(this).getInt("hints", hints))

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        interceptLayout.setCallback(this)
        setupPaintView()

        // 引导页
        AppUtil.runFirstTime(this, "tutorial") {
            tutorialShown = true
            startActivity(Intent(this, TutorialActivity::class.java))
        }

        // Ad setup, receivers and timers exist only for users who are not premium at create time.
        // noAd holds if the "no_ad_version" param equals a fixed value or the user bought ad-free.
        if (!isPremium) {
            val noAd = "2.4.2" == SDKAgent.getOnlineParam("no_ad_version")
                    || PurchaseHelper.getInstance(this).isAdFree()

            SDKAgent.getOnlineParam("banner_ad")

            val show = !PurchaseHelper.getInstance(this).isAdFree()

            adPlaceHolder.visibility = if (show) View.VISIBLE else View.GONE
            adPlaceHolder.layoutParams = adPlaceHolder.layoutParams.apply {
                // The banner height is given in dp and converted to pixels and truncated; for
                // example, 50 × 2.75 = 137.5 becomes 137.
                height = (SDKAgent.getAdmobBannerHeight() * resources.displayMetrics.density).toInt()
            }
            setAdShown(show, false)

            val adTimeParam = SDKAgent.getOnlineParam("interstitial_ad")

            if (!TextUtils.isEmpty(adTimeParam) && !noAd) {
                // A non-numeric "interstitial_ad" value keeps the current interval.
                val time = adTimeParam.trim().toLongOrNull() ?: AppUtil.getInterstitialInterval()
                AppUtil.setInterstitialInterval(time)
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(rewardReceiver, IntentFilter("ACTION_AD_REWARD"))
            LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, IntentFilter("ACTION_AD_ERROR"))

            hintTimerEnabled = hints <= 0

            val adTimeParamStr = SDKAgent.getOnlineParam("ad_time")
            var seconds = 0L
            if (!TextUtils.isEmpty(adTimeParamStr) && !noAd) {
                seconds = adTimeParamStr.trim().toLongOrNull() ?: 0
            }
            // For example, "45" gives 45000 ms before adAllowed turns on. The timer is skipped
            // when the tutorial was just shown or the value is missing, 0 or not a number.
            if (!tutorialShown && seconds > 0) {
                val runnable = Runnable {
                    adAllowed = true
                }
                adRunnable = runnable
                adTimer = seconds * 1000
                handler.postDelayed(runnable, adTimer)
            }

            val videoTipsDelayParam = SDKAgent.getOnlineParam("video_tips")
            if (!TextUtils.isEmpty(videoTipsDelayParam) && !noAd) {
                videoTipsDelay = videoTipsDelayParam.trim().toLongOrNull() ?: videoTipsDelay
            }
            videoTipsEnabled = !noAd
        }
        ViewCompat.setBackground(adHint, ShimmerDrawable())
        autoFillVisible = false
        if (false) {
            auto2.visibility = View.VISIBLE
            fillAll.visibility = View.VISIBLE
        }
    }

    /**
     * If the paint view never finished initializing, the loader is interrupted and its temp file
     * deleted off the main thread. Clearing all handler callbacks stops delayed ad, cheer and fit
     * runnables from running after destroy.
     */
    override fun onDestroy() {
        if (!colorView.inited) {
            AppUtil.runAsync {
                loadThread?.interrupt()
                tempFile?.delete()
            }
        }
        // Registered while not premium at create; isPremium may turn true since, and unregistering one never registered does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rewardReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver)

        mediaPlayer?.reset()
        mediaPlayer?.release()
        hintTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Playback loops until paused, reset or released.
     */
    fun startSound() {
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Hint polling and the delayed task stop while the screen is hidden. Music is paused unless
     * suppressed, and pauseMusic records that so onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        hintTimer?.cancel()
        cancelDelayedTask()
        if (mediaPlayer != null && mediaPlayer!!.isPlaying && !pauseSuppressed) {
            mediaPlayer!!.pause()
            pauseMusic = true
        }
    }

    /**
     * Only the first purchase is read. A SKU that is not a number is ignored; a numeric SKU
     * outside 6 to 9 throws. Example: SKU "7" adds 80 hints.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && !purchases.isNullOrEmpty()) {
            purchases[0].sku.toIntOrNull()?.let { skuIndex ->
                val map = mapOf(6 to 10, 7 to 80, 8 to 200, 9 to 500)
                setHints(hints + (map[skuIndex] ?: error("")))
            }
        }
    }

    /**
     * isPremium is refreshed first so the setHints calls below use the current state. The ad timer
     * is reposted with the full delay. Any spinner left from a reward ad is cleared. The
     * detail-page interstitial appears at most once per activity and never right after the
     * tutorial.
     */
    override fun onResume() {
        super.onResume()
        isPremium = PurchaseHelper.getInstance(this).isSubscribed()
        if (hintRewardPending) {
            hintRewardPending = false
            setHints(hints + 3)
        }
        if (hintTimerEnabled) {
            startHintTimer()
        }
        if (videoTipsEnabled) {
            checkVideoTipsDelay()
        }
        if (resumeAdPending && !rewardDialogShowing) {
            resumeAdPending = false
            adRunnable?.let { handler.postDelayed(it, adTimer) }
        }
        if (progressVisible) {
            progressVisible = false
            interceptLayout.setIntercept(false)
            progress.visibility = View.GONE
        }
        isLoading = false
        if (pauseMusic) {
            pauseMusic = false
            mediaPlayer?.start()
        }
        pauseSuppressed = false
        if (isPremium) {
            applyPremiumState()
        }
        if (showDetailAd && !tutorialShown && !PurchaseHelper.getInstance(this).isAdFree()) {
            showDetailAd = false
            showAd("iv:detailpage")
        }
        // On the first resume only, the activity recorded in AppUtil is finished if still alive,
        // and the record is cleared.
        if (checkPendingActivity) {
            checkPendingActivity = false
            val activity = AppUtil.getCurrentActivity()
            if (activity != null && !AppUtil.isFinishOrDestroyed(activity)) {
                AppUtil.getCurrentActivity()?.finish()
            }
            AppUtil.setCurrentActivity(null)
        }
    }

    /**
     * Modified work is saved with a paint reset whenever the screen stops, so progress survives
     * leaving the app.
     */
    override fun onStop() {
        super.onStop()
        if (colorView.modified) {
            saveWork(true)
        }
        if (finishOnStop) {
            finish()
        }
    }

    /**
     * Lists one circle per default color, numbered from 1. changeColors maps a default color to
     * its replacement, and doneColors holds default colors that are finished. Both are keyed by
     * the default color, so duplicate entries in defaultColors share their override and their done
     * state.
     */
    class CircleAdapter(val activity: ColorActivity,
                        val defaultColors: List<Int>,
                        val changeColors: MutableMap<Int, Int>,
                        val doneColors: MutableSet<Int>) :
            RecyclerView.Adapter<CircleAdapter.CircleViewHolder>() {

        /**
         * Changed only through selectPosition, which also tells the paint view the 1-based number.
         */
        var selectedPosition: Int = 0
            private set
        var selectedHolder: CircleViewHolder? = null
        /**
         * The effective color (the override or the default) of the selected circle, refreshed on
         * bind and on click.
         */
        var currentColor: Int = 0

        /**
         * A luminance above 0.7 counts as light and gets black text and a light done mark. White
         * (1.0) is light; pure red (about 0.21) is not.
         */
        private fun isLightColor(position: Int): Boolean {
            return ColorUtils.calculateLuminance(getColorAt(position)) > 0.7
        }

        /**
         * The override is stored under the selected default color, the circle is redrawn, and the
         * new color is pushed to the paint view.
         */
        fun applyColor(color: Int) {
            changeColors[defaultColors[selectedPosition]] = color
            notifyItemChanged(selectedPosition)
            refreshColor()
        }

        fun getColorAt(position: Int): Int {
            val color = defaultColors[position]
            return if (changeColors.containsKey(color)) changeColors[color]!! else defaultColors[position]
        }

        override fun getItemCount(): Int {
            return defaultColors.size
        }

        /**
         * A done circle hides its number and shows the done mark, and an overridden circle also
         * shows its original color. Clicking a different circle moves the selection, updates
         * currentColorFilled for the activity and refreshes the hint UI; clicking the selected one
         * does nothing.
         */
        override fun onBindViewHolder(holder: CircleViewHolder, position: Int) {
            holder.bg.isSelected = position == selectedPosition
            holder.bg.setColorFilter(getColorAt(position))

            val done = doneColors.contains(defaultColors[position])

            holder.number.visibility = if (done) View.GONE else View.VISIBLE
            holder.animateView.visibility = View.GONE
            val light = isLightColor(position)
            holder.number.setTextColor(if (light) Color.BLACK else Color.WHITE)
            holder.number.text = "${position + 1}"
            if (position == selectedPosition) {
                selectedHolder = holder
                currentColor = getColorAt(position)
            }
            holder.originColor.visibility = if (changeColors.containsKey(defaultColors[position])) View.VISIBLE else View.GONE
            holder.originColor.setColorFilter(defaultColors[position])
            holder.done.visibility = if (!done) View.GONE else View.VISIBLE
            holder.done.isSelected = light
            holder.animateView.tag = "$position"
            AppUtil.logVerbose("position:$position done:$done")
            holder.itemView.setOnClickListener {
                if (selectedPosition != position) {
                    selectPosition(position)
                    activity.colorView.showMarks()
                    selectedHolder?.bg?.isSelected = false
                    selectedHolder = holder
                    holder.bg.isSelected = true
                    holder.itemView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale))
                    this@CircleAdapter.currentColor = getColorAt(position)
                    activity.currentColorFilled = doneColors.contains(defaultColors[position])
                    activity.updateHintUi()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CircleViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_circle, parent, false)
            return CircleViewHolder(rootView)
        }

        /**
         * Drops a recycled holder so later selection changes do not touch a view now bound to
         * another position.
         */
        override fun onViewRecycled(holder: CircleViewHolder) {
            if (holder == selectedHolder) {
                selectedHolder = null
            }
            super.onViewRecycled(holder)
        }

        /**
         * Acts only if an override existed; refreshColor(true) then tells the paint view the color
         * was reset.
         */
        fun resetColor() {
            if (changeColors.remove(defaultColors[selectedPosition]) != null) {
                notifyItemChanged(selectedPosition)
                refreshColor(true)
            }
        }

        fun selectPosition(position: Int) {
            selectedPosition = position
            activity.colorView.setCurrentNumber(position + 1)
        }

        class CircleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val bg: ImageView = itemView.findViewById(R.id.bg)
            val number: TextView = itemView.findViewById(R.id.text)
            val originColor: ImageView = itemView.findViewById(R.id.originColor)
            val done: View = itemView.findViewById(R.id.done)
            val animateView: ImageView = itemView.findViewById(R.id.animateView)
        }

        fun refreshColor(reset: Boolean = false) {
            val currentColor = getColorAt(selectedPosition)
            activity.colorView.setColorFilled(currentColor, reset)
        }

        /**
         * Marks the selected color done, then searches forward for the first number not done, then
         * backward from just before the selection. Example: with colors A B C D selected at C and
         * A, C and D done, the forward search finds nothing and the backward search finds B. With
         * all done, only the current circle is redrawn.
         */
        fun moveToNextUnfilled() {
            doneColors.add(defaultColors[selectedPosition])
            var index = -1
            for (i in selectedPosition + 1 until defaultColors.size) {
                if (!doneColors.contains(defaultColors[i])) {
                    index = i
                    break
                }
            }
            if (index < 0) {
                for (i in selectedPosition - 1 downTo 0) {
                    if (!doneColors.contains(defaultColors[i])) {
                        index = i
                        break
                    }
                }
            }

            if (index >= 0) {
                val old = selectedPosition
                selectPosition(index)
                activity.colorView.showMarks()
                // Redraws every circle between the old and new positions, inclusive: old 1 and new
                // 3 gives start 1 and count 3.
                notifyItemRangeChanged(Math.min(old, selectedPosition), Math.abs(selectedPosition - old) + 1)
                activity.recyclerView.scrollToPosition(selectedPosition)
            } else {
                notifyItemChanged(selectedPosition)
            }
        }
    }

    /**
     * Index 0 is white and acts as the reset slot (shown with a slash). The other entries come
     * from assets/colors.txt, one color per line; a line that Color.parseColor cannot read throws
     * while the adapter is built.
     */
    class PaletteAdapter(private val activity: ColorActivity) : RecyclerView.Adapter<PaletteAdapter.PaletteViewHolder>() {

        val colors = mutableListOf<Int>().also {
            it.add(Color.WHITE)
            activity.assets.open("colors.txt").use { stream ->
                stream.bufferedReader().forEachLine { line -> it.add(Color.parseColor(line)) }
            }
        }
        var selectedIndex: Int = 0
        var selectedHolder: PaletteViewHolder? = null

        override fun onBindViewHolder(holder: PaletteViewHolder, position: Int) {
            holder.image.setColorFilter(colors[position])
            holder.slash.visibility = if (position == 0) View.VISIBLE else View.GONE
            updateIndicator(holder.indicator, position)
            if (position == selectedIndex) {
                selectedHolder = holder
            }
            // Picking a new slot moves the indicator, then resets the current number's color (slot
            // 0) or applies the picked color. Tapping slot 0 again resets once more, which matters
            // after another number is selected; tapping the same colored slot does nothing.
            holder.itemView.setOnClickListener {
                if (selectedIndex != position) {
                    selectedHolder?.indicator?.visibility = View.GONE
                    selectedIndex = position
                    selectedHolder = holder
                    updateIndicator(holder.indicator, position)
                    if (position == 0) {
                        activity.circleAdapter?.resetColor()
                    } else {
                        activity.circleAdapter?.applyColor(colors[position])
                    }
                } else if (position == 0) {
                    activity.circleAdapter?.resetColor()
                }
            }
        }

        /**
         * A light color (luminance above 0.7) gets a black outline and a dark color a white one,
         * so the indicator stays visible.
         */
        fun updateIndicator(indicator: ImageView, position: Int) {
            indicator.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
            indicator.setImageResource(if (ColorUtils.calculateLuminance(colors[position]) > 0.7) R.drawable.rect_stroke_black
                    else R.drawable.rect_stroke_white)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaletteViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_palette, parent, false)
            return PaletteViewHolder(rootView)
        }

        override fun onViewRecycled(holder: PaletteViewHolder) {
            if (holder == selectedHolder) {
                selectedHolder = null
            }
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int {
            return colors.size
        }

        class PaletteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.im)
            val indicator: ImageView = itemView.findViewById(R.id.indicator)
            val slash: View = itemView.findViewById(R.id.slash)
        }
    }

}
