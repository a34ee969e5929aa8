/*
 * Splash screen that readies app data, then opens MainActivity. A first run waits up to 12 seconds
 * for ContentSyncReceiver to fetch data; later runs apply preference upgrades and, below
 * preVersion 28, migrate the Room database on a worker thread. The 3600 ms timer and that worker
 * each check the other's flags, so whichever finishes last takes the next step, and started lets
 * doneAction post only once. An open age dialog defers the start until it closes.
 */
package com.ixtafen.colorbynumber

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.room.Room
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

class SplashActivity : BaseActivity() {

    /**
     * Flag saved after a successful first fetch; onCreate reads it to pick a path.
     */
    private val initAssetsKey = "initAssets"
    private val assetsReady = AtomicBoolean()
    /**
     * Set by the 3600 ms timer; workers call doneAction themselves only once it is true.
     */
    private val loaded = AtomicBoolean(false)
    /**
     * Set while migrateDatabase and the URI rewrites run, so the timer skips the next step.
     */
    private val migrating = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val handler = Handler()

    private lateinit var doneAction: () -> Unit

    /**
     * Lets onStop finish the splash once MainActivity covers it.
     */
    private var finishOnStop = false
    /**
     * Chooses, on a failed fetch, between the error dialog and finishing.
     */
    private var resumed = false
    /**
     * While true, a due start only sets ready; closing the dialog then starts MainActivity.
     */
    private var ageDialogShown = false
    private var ready = false

    /**
     * Applies upgrade steps keyed on the saved preVersion, then calls onDone. Example: preVersion
     * 5 sets key_texture, key_new_all_free and hasAllAsset and runs the migration thread;
     * preVersion 0 sets only key_palette, as both ranges exclude 0, and runs the thread too;
     * preVersion 42 just calls onDone.
     */
    private fun initAssetsIfNeeded(onDone: () -> Unit) {
        val preVersion = AppUtil.getPrefs(this).getInt("preVersion", 0)
        var edit = false
        if (preVersion < 3) {
            edit = true
            AppUtil.getPrefs(this).edit {
                putBoolean(getString(R.string.key_palette), true)
            }
        } else if (preVersion < 11) {
            edit = true
            AppUtil.getPrefs(this).edit {
                putBoolean(getString(R.string.key_texture), true)
            }
        }
        if (preVersion in 1..14) {
            edit = true
            AppUtil.getPrefs(this).edit {
                putBoolean(getString(R.string.key_new_all_free), true)
            }
        }
        if (preVersion in 1..31) {
            edit = true
            AppUtil.getPrefs(this).edit {
                putBoolean("hasAllAsset", true)
            }
        }
        // Reads edit when it runs, so the true set below for the thread path counts; preVersion 30
        // also rewrites it, via hasAllAsset.
        val finishInit = {
            if (edit) {
                AppUtil.getPrefs(this).edit { putInt("preVersion", 42) }
            }
            onDone()
        }
        if (preVersion < 28) {
            edit = true
            thread {
                migrateDatabase(preVersion)

                val db = AppDatabase.getInstance(this)
                val workDao = db.workDao()
                val themeDao = db.themeDao()
                // Each local work needs a non-null thumbUri for the !! below; index and art URIs
                // are cleared.
                var works = workDao.getAllLocal()
                if (works.isNotEmpty()) {
                    works = works.onEach {
                        it.indexUri = null
                        it.artUri = null
                        it.thumbUri = ContentSyncReceiver.buildLocalUrl(it.thumbUri!!)
                        it.configUri = ContentSyncReceiver.getConfigUrl(it)
                    }
                    workDao.updateAll(works)
                }

                var themes = themeDao.getAllLocal()
                if (themes.isNotEmpty()) {
                    themes = themes.onEach {
                        it.themeUri = ContentSyncReceiver.buildLocalUrl(it.themeUri)
                        it.thumbUri = ContentSyncReceiver.buildLocalUrl(it.thumbUri)
                    }
                    themeDao.updateAll(themes)
                }
                AppUtil.logVerbose("local2Remote ${works.size} ${themes.size}")

                finishInit()
                // Cleared only now, so the timer starts nothing while works and themes are updated.
                migrating.set(false)
                // If the timer already fired, it skipped the next step because migrating was set,
                // so this thread takes it.
                if (loaded.get()) {
                    doneAction()
                }
            }
        } else {
            finishInit()
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finishOnStop = true
    }

    /**
     * On success within 12 seconds it saves the flag and preVersion 42, so later launches run no
     * upgrade step; a timeout or an exception while waiting fails.
     */
    private fun loadAssetsAndProceed() {
        thread {
            val finishAction = {
                AppUtil.putFlag(this, initAssetsKey)
                AppUtil.getPrefs(this).edit { putInt("preVersion", 42) }
                assetsReady.set(true)
                if (loaded.get()) {
                    doneAction()
                }
            }
            val latch = CountDownLatch(1)
            ContentSyncReceiver.getInstance(this).fetchData(latch)
            val failAction = {
                AppUtil.runOnMainThread {
                    // If visible, shows a non-cancelable error whose OK exits; otherwise just
                    // finishes.
                    if (resumed) {
                        runOnUiThread {
                            (findViewById<ProgressBar>(R.id.loading)).visibility = View.GONE
                            AlertDialog.Builder(this)
                                .setMessage(R.string.bad_network)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, ExitOnClickListener)
                                .show()
                        }
                    } else {
                        AppUtil.logTrace("timeout finish")
                        finish()
                    }
                }
            }
            try {
                // A count still at 1 after the wait means no data arrived in time.
                latch.await(12, TimeUnit.SECONDS)
                if (latch.count > 0) {
                    failAction()
                } else {
                    finishAction()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failAction()
            }
        }
    }

    /**
     * Offline, the dialog closes only through its buttons: outside touches are off and
     * KeyBlockListener eats every key. Close leaves the splash waiting, since the timer never
     * proceeds while assetsReady is false; retry runs this check again.
     */
    private fun showNetworkDialogOrStart() {
        if (AppUtil.isNetworkConnected(this)) {
            loadAssetsAndProceed()
        } else {
            val view = layoutInflater.inflate(R.layout.dialog_error_network, null)
            val dialog = AlertDialog.Builder(this, R.style.RateDialog)
                .setView(view)
                .create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnKeyListener(KeyBlockListener)
            view.findViewById<View>(R.id.close).setOnClickListener(DismissDialogListener(dialog))
            view.findViewById<View>(R.id.retry).setOnClickListener {
                dialog.dismiss()
                showNetworkDialogOrStart()
            }
            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            // Uses a new Handler, so onDestroy does not cancel this show.
            Handler().postDelayed(ShowDialogRunnable(dialog), 100)
        }
    }

    /**
     * Called on the worker thread, as Room rejects main-thread queries by default; only the caller
     * clears migrating.
     */
    private fun migrateDatabase(preVersion: Int) {
        migrating.set(true)
        val migration1to2 = Migration1To2(1, 2)
        val migration2to3 = Migration2To3(2, 3)
        val migration3to4 = Migration3To4(3, 4)
        val migration4to5 = Migration4To5(4, 5)
        // Room opens lazily, so the two queries below force the open that runs migrations 1 to 5.
        var db = Room.databaseBuilder(this, AppDatabase::class.java, "db")
            .addMigrations(migration1to2, migration2to3, migration3to4, migration4to5)
            .build()
        db.workDao().countOf("migrate")
        db.themeDao().getCountByName("migrate")
        db.close()
        // Below 7, theme and work names are also remapped; the reopen needs no migrations.
        if (preVersion < 7) {
            db = Room.databaseBuilder(this, AppDatabase::class.java, "db").build()
            val nameMap = mutableMapOf<String, String>()
            val keyMap = mutableMapOf<String, String>()
            // Each line must be key,name; a line without a comma makes the destructuring throw.
            assets.open("data/name").use {it.reader().buffered().forEachLine {
                val (key, name) = it.split(",")
                nameMap[key] = name
                keyMap[name] = key
            } }
            val themeNameMap = mutableMapOf<String, String>()
            val keyNameMap = mutableMapOf<String, String>()
            // Any failure reading the online zip leaves both maps empty, so those themes keep
            // their names.
            try {
                val file = File(filesDir, "online")
                ZipInputStream(file.inputStream()).use {
                    it.nextEntry
                    val fileString = it.reader().buffered().readText()
                    val json = JSONObject(fileString)

                    val themes = json["themes"] as JSONArray
                    (0 until themes.length()).forEach { pos ->
                        val theme = themes[pos] as JSONObject
                        val name = theme["name"] as String
                        val thumb = theme["thumb"] as String
                        keyNameMap[thumb] = name
                        themeNameMap[name] = thumb
                    }

                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            val keptThemes = db.themeDao().getAll().toMutableList()

            val removedThemes = arrayListOf<Theme>()
            // These four themes are moved out of keptThemes. After the loop, keptThemes
            // holds only the themes to keep and update.
            val removedThemeNames = arrayOf("Holiday-Seasons", "Flower-Plant", "Kids-Time", "Fairy Tale")
            val now = System.currentTimeMillis()
            val iterator = keptThemes.iterator()
            while (iterator.hasNext()) {
                val theme = iterator.next()
                if (removedThemeNames.contains(theme.name)) {
                    removedThemes.add(theme)
                    iterator.remove()
                    continue
                }
                // Example, an older theme with asset line a,B: name a becomes B; keyName stays a,
                // as keyMap has no entry a.
                val key = theme.name
                // Themes created after the cutoff take their names from the downloaded online data
                if (!theme.isCategory && theme.createdAt > migrationCutoff) {
                    theme.name = keyNameMap[key] ?: key
                    theme.keyName = themeNameMap[key] ?: key
                } else {
                    theme.name = nameMap[key] ?: key
                    theme.keyName = keyMap[key] ?: key
                }
                theme.updatedAt = now
            }

            // Category wins over theme, and the key is read before the name changes: with line
            // a,B, category a or B ends as key a and category B.
            val works = db.workDao().getAll()
            works.forEach {
                if (it.category != null) {
                    it.themeOrCategoryKey = keyMap[it.category!!] ?: it.category
                    it.category = nameMap[it.category!!] ?: it.category
                } else if (it.theme != null) {
                    it.themeOrCategoryKey = keyMap[it.theme!!] ?: it.theme
                    it.theme = nameMap[it.theme!!] ?: it.theme
                }
                it.updatedAt = now
            }

            // Arguments are positional. The four removed themes become the task's deletedThemes
            // and are deleted. The kept themes are updated.
            db.runInTransaction(ThemeMigrationTask(db, removedThemes, keptThemes, works))
            db.close()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        assetsReady.set(AppUtil.getPrefs(this).getBoolean(initAssetsKey, false))
        val shortDelay = 600L
        val longDelay = 800L
        // Example: a returning user starts 600 ms after doneAction, a first run 800 ms.
        val delay = if (assetsReady.get()) shortDelay else longDelay

        // The timer and the asset or migration thread may both get here; only the first goes on.
        doneAction = {
            if (!started.getAndSet(true)) handler.postDelayed({
                // Runs on the main thread, like the age dialog callbacks, so ageDialogShown and
                // ready are only touched there.
                if (ageDialogShown) {
                    ready = true
                } else {
                    startMainActivity()
                }
            }, delay)
        }

        if (assetsReady.get()) {
            initAssetsIfNeeded { ContentSyncReceiver.getInstance(this).fetchData() }
        } else {
            showNetworkDialogOrStart()
        }

        setContentView(R.layout.activity_splash_cn)
        (findViewById<ProgressBar>(R.id.loading)).visibility = View.VISIBLE

        // Proceeds only if data is ready and no migration runs; otherwise a worker finishing later
        // does.
        handler.postDelayed({
            loaded.set(true)
            if (assetsReady.get() && !migrating.get()) {
                ContentSyncReceiver.getInstance(this).flushPending(doneAction)
            }
        }, 3600)

        // 加载年龄对话框
        findViewById<View>(R.id.cadpa).setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_age, null)
            val dialog = AlertDialog.Builder(this, R.style.RateDialog)
                .setView(view)
                .create()
            val action: () -> Unit = {
                dialog.dismiss()
                ageDialogShown = false
                if (ready) {
                    handler.postDelayed({ startMainActivity() }, 100)
                }
            }
            view.findViewById<View>(R.id.close).setOnClickListener(CloseClickListener(action))
            view.findViewById<View>(R.id.ok).setOnClickListener(OkClickListener(action))
            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            dialog.show()
            ageDialogShown = true
        }

        handler.postDelayed({
            (findViewById<ViewAnimator>(R.id.viewAnimator)).showNext()
        }, 2600)

        // Marks a fresh install and stores the first launch time, keyed by firstTime.
        AppUtil.runFirstTime(this, "firstTime") {
            AppUtil.setFreshInstall(true)
            AppUtil.getPrefs(this).edit { putLong("firstLaunchTime", System.currentTimeMillis()) }
        }
    }

    override fun onDestroy() {
        // Drops every pending post on this handler, including a queued start.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStop() {
        super.onStop()
        resumed = false
        if (finishOnStop) {
            finish()
        }
    }

    companion object {
        /**
         * Compared with Theme.createdAt to choose between the online and asset name maps.
         */
        private val migrationCutoff = 1543248000000L
    }
}
