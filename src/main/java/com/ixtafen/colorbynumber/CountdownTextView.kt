/*
 * Shows an hh:mm:ss countdown that goes on across detach and reattach. On detach, the timer stops
 * and the elapsed-realtime stamp is kept; on attach, the time away is subtracted and the timer
 * restarts. setCountdownRemaining starts a fresh count. The listener hears of the finish and of
 * each detach, with the millis left.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CountdownTextView(context: Context, attributeSet: AttributeSet)
    : AppCompatTextView(context, attributeSet) {

    private var countDownTimer: CountDownTimer? = null

    /**
     * 剩余时间
     */
    private var remainingMillis: Long = -1

    /**
     * 脱离窗口的时间
     */
    private var detachTimeMillis = 0L
    private var listener: CountdownListener? = null

    fun setListener(listener: CountdownListener) {
        this.listener = listener
    }

    private fun startCountdown() {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(remainingMillis, 1000) {
            override fun onFinish() {
                // Nothing is left, so a reattach never restarts the finished count from its last tick.
                remainingMillis = 0
                listener?.onCountdownFinished(this@CountdownTextView)
            }

            override fun onTick(millisUntilFinished: Long) {
                remainingMillis = millisUntilFinished
                // For example, 3725000 ms gives hour 1, minute 2 and second 5, shown as 01:02:05;
                // the seconds round down.
                val hour = millisUntilFinished / 3600000
                val minute = (millisUntilFinished - 3600000 * hour) / 60000
                val second = (millisUntilFinished - 3600000 * hour - 60000 * minute) / 1000
                text = String.format("%02d:%02d:%02d", hour, minute, second)
            }
        }
        countDownTimer?.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (detachTimeMillis > 0) {
            remainingMillis -= SystemClock.elapsedRealtime() - detachTimeMillis
            // A count that ran out while detached restarts from ItemUtils.getNextDayTime() when
            // that is positive; otherwise nothing restarts.
            if (remainingMillis < 0 && ItemUtils.getNextDayTime() > 0) {
                remainingMillis = ItemUtils.getNextDayTime()
            }
            if (remainingMillis > 0) {
                startCountdown()
            }
        }
        AppUtil.logVerbose("attach elapse:${SystemClock.elapsedRealtime() - detachTimeMillis} " +
                "remind:$remainingMillis detachTime:$detachTimeMillis")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        countDownTimer?.cancel()
        detachTimeMillis = SystemClock.elapsedRealtime()
        listener?.onDetached(remainingMillis)
        AppUtil.logVerbose("detach remind:$remainingMillis")
    }

    fun setCountdownRemaining(remaining: Long) {
        // Setting the same value again is ignored, so it does not restart the running timer.
        if (remainingMillis != remaining) {
            remainingMillis = remaining
            detachTimeMillis = 0
            startCountdown()
        }
    }

    interface CountdownListener {
        fun onCountdownFinished(view: CountdownTextView)
        fun onDetached(millis: Long)
    }
}
