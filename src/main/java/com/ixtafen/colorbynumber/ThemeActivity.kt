/*
 * Shows one theme, read from the database by the id passed in "EXTRA_ID": its localized name,
 * creation date, cover image and a grid of the works stored under the theme's key. launch() builds
 * the intent and, when given a view inside an Activity, a shared-element transition, which
 * onCreate pairs with ChangeBounds on Lollipop and later. For non-subscribers the screen shows a
 * subscribe button and registers a local receiver for "ACTION_AD_REWARD" that opens the adapter's
 * selected work; onDestroy unregisters it. onResume consumes a pending-refresh flag by hiding the
 * subscribe button and rebinding the grid.
 */
package com.ixtafen.colorbynumber

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.transition.ChangeBounds
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme

import kotlinx.android.synthetic.main.activity_theme.*

import java.text.SimpleDateFormat
import java.util.Date

class ThemeActivity : BaseActivity() {

    override fun onClick(view: View) {
        when (view.id) {
            // The subscribe button opens SubscribeActivity; any other clicked view falls through
            // to the base class handling.
            R.id.subscribe -> {
                SubscribeActivity.launch(this)
            }
            else -> super.onClick(view)
        }
    }

    override fun onBackPressed() {
        // The flag is set before the default back handling runs.
        MainActivity.isBack = true
        super.onBackPressed()
    }

    /**
     * Stays null for subscribers, so onDestroy only unregisters a receiver that onCreate actually
     * registered.
     */
    private var themeReceiver: BroadcastReceiver? = null

    /**
     * The works come from a lookup on the theme's keyName, made once when the adapter is built;
     * this subclass only supplies the item layout.
     */
    private class ThemeAdapter(context: AppCompatActivity, theme: Theme): WorkListAdapter<WorkListAdapter.WorkViewHolder>(
            context,
            AppDatabase.getInstance(context).workDao().findByKey(theme.keyName)) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkListAdapter.WorkViewHolder {
            return WorkListAdapter.WorkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_more_picture, parent, false))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared-element transitions need API 21, so older devices open the screen without the
        // bounds animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.sharedElementEnterTransition = ChangeBounds()
            window.sharedElementReturnTransition = ChangeBounds()
        }

        setContentView(R.layout.activity_theme)
        subscribe.visibility = if (UserState.getInstance(this).isSubscribed) View.GONE else View.VISIBLE
        // launch() puts the id in "EXTRA_ID"; if the extra is missing, the lookup uses id 0.
        val theme = AppDatabase.getInstance(this).themeDao().findById(intent.getLongExtra("EXTRA_ID", 0))
        // The column count comes from an integer resource, so it can differ by configuration.
        recyclerView.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.span_count))
        val adapter = ThemeAdapter(this, theme)
        recyclerView.adapter = adapter
        name.text = theme.name.localize()
        // createdAt is passed to Date, which treats it as epoch milliseconds, and the pattern
        // prints it as year-month-day.
        date.text = SimpleDateFormat("yyyy-MM-dd").format(Date(theme.createdAt))
        loadImage(im, theme.themeUri.toImageUri())
        initToolbar(false, false)
        initViews()

        if (!UserState.getInstance(this).isSubscribed) {
            // Opens the selected work once a rewarded ad has been watched
            themeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // If no work has been selected yet, selectedWork is null and the broadcast is
                    // ignored.
                    adapter.selectedWork?.also { ColorActivity.openWorkItem(this@ThemeActivity, it) }
                }
            }
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(themeReceiver!!, IntentFilter("ACTION_AD_REWARD"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        themeReceiver?.also { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag makes this refresh happen once; isHomeRefreshPending is raised at the
        // same time, and every item is rebound.
        if (isThemeRefreshPending) {
            isThemeRefreshPending = false
            isHomeRefreshPending = true
            subscribe.visibility = View.GONE
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        fun launch(context: Context, id: Long, view: View? = null) {
            // A scene transition needs both an Activity and a source view; without them the
            // options bundle is null and the screen opens with the default animation.
            val option = if (view != null && context is Activity) {
                ActivityOptionsCompat.makeSceneTransitionAnimation(context, view, context.getString(R.string.trans_image)).toBundle()
            } else {
                null
            }
            ContextCompat.startActivity(context, Intent(context, ThemeActivity::class.java)
                    .putExtra("EXTRA_ID", id), option)
        }
    }
}
