/*
 * Downloads a zipped language pack and a zipped content catalogue from a content server, caches
 * each in the app's files, and turns the catalogue into Theme and Work rows held in memory.
 * fetchData starts two background threads, and the content thread records the server time, updates
 * subscription state, shifts catalogue timestamps by cycle and offset, and fills pendingThemes and
 * pendingWorks. flushPending later inserts those rows in one database transaction, and the
 * isFetching and isSaving flags keep a fetch and a flush from overlapping. When there is no
 * network, the object registers itself for connectivity broadcasts and retries on the first
 * connected one. Companion state keeps the server time and an elapsed-realtime mark, from which
 * the time helpers work out the current server time.
 */
package com.ixtafen.colorbynumber

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.core.util.AtomicFile
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.newWork
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max

/**
 * Both the connectivity receiver and the fetch coordinator, so fetchData can register this same
 * object to retry itself. The pending lists and flags live per instance, while the time and queue
 * state live in the companion.
 */
class ContentSyncReceiver(val appContext: Context) : BroadcastReceiver() {

    /**
     * Set when fetchData starts a fetch and cleared in the content thread's finally, or earlier in
     * latch mode. The language thread never touches it.
     */
    private val isFetching = AtomicBoolean()
    /**
     * True from the start of a flush until its insert thread ends. While it is set, fetchData
     * returns at once and flushPending only runs its callback.
     */
    private val isSaving = AtomicBoolean()
    /**
     * Keeps repeated offline fetchData calls from registering the receiver twice. onReceive clears
     * it when it unregisters.
     */
    private val isReceiverRegistered = AtomicBoolean()
    /**
     * Filled by the content thread and emptied after flushPending's transaction. Each parse clears
     * it first, so an unflushed batch from an earlier fetch is replaced, not merged.
     */
    private val pendingThemes: MutableList<Theme> = mutableListOf()
    private val pendingWorks: MutableList<Work> = mutableListOf()

    /**
     * Broadcasts that arrive while still offline are ignored and the receiver stays registered.
     * The first connected one unregisters it before fetching, so a later offline fetchData can
     * register it again.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (AppUtil.isNetworkConnected(context)) {
            val app = context.applicationContext
            app.unregisterReceiver(this)
            isReceiverRegistered.set(false)
            fetchData()
        }
    }

    /**
     * With a latch, the content thread flushes its rows and counts the latch down once parsing
     * succeeds. Without one, the rows stay pending until startSync or another flushPending call.
     */
    fun fetchData(latch: CountDownLatch? = null) {
        if (!AppUtil.isNetworkConnected(appContext)) {
            if (!isReceiverRegistered.get()) {
                isReceiverRegistered.set(true)
                appContext.registerReceiver(
                        this,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
            return
        }

        // A fetch or a flush already in progress makes this call a no-op, and nothing new is
        // queued.
        if (isFetching.get() || isSaving.get()) return
        isFetching.set(true)
        val sp = AppUtil.getPrefs(appContext)

        thread {
            // lang
            if(latch == null){
                // Only background syncs, those without a latch, lower the language thread's
                // priority.
                Thread.currentThread().run {
                    priority--
                }
            }
            val langFile = AtomicFile(File(appContext.filesDir, "lang"))
            try {
                with(URL(langUrl).openConnection() as HttpURLConnection) {
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 成功
                        val ts = lastModified
                        val lastLangModifiedTime = sp.getLong("lastLangModifiedTime", 0)
                        // The pack is downloaded only when the Last-Modified header is newer than
                        // the stored mark. HttpURLConnection reports 0 when that header is
                        // missing, so with the default mark of 0 nothing is written.
                        if (ts > lastLangModifiedTime) {
                            AppUtil.writeFile(langFile) { out ->
                                inputStream.copyTo(out)
                                sp.edit().putLong("lastLangModifiedTime", ts).apply()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // the cached file is used even if the download failed
                try {
                    // Only the first zip entry is read as the language JSON. If no file was ever
                    // cached, openRead throws and the error is only printed.
                    ZipInputStream(langFile.openRead()).use { zipIn ->
                        zipIn.nextEntry
                        AppUtil.setLangJson(JSONObject(zipIn.bufferedReader().readText()))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        thread {
            // online
            try {
                with(URL(onlineUrl).openConnection() as HttpURLConnection) {

                    // On an error status the thread returns before any time is recorded or rows
                    // are queued, and the finally block still clears isFetching.
                    if (responseCode != HttpURLConnection.HTTP_OK) { // 读取数据异常
                        AppUtil.logError("fetch err $responseCode")
                        return@thread
                    }

                    // The server time comes from the Date header, and the elapsed-realtime mark
                    // taken with it lets getServerTime advance without trusting the device clock.
                    serverTime = date
                    syncElapsedTime = SystemClock.elapsedRealtime()
                    val vipManager = VipManager.getInstance(appContext)
                    // The subscription expiry is compared with server time, so changing the device
                    // clock does not keep an expired subscription active.
                    if (vipManager.isSubscribed && vipManager.subscriptionExpiry.time < serverTime) {
                        vipManager.isSubscribed = false
                    }

                    // Computes the start of the next UTC day. For example, serverTime 90,000,000
                    // ms is cut to 86,400,000 and then moved 24 h to 172,800,000.
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    cal.timeInMillis = serverTime
                    cal[Calendar.MILLISECOND] = 0
                    cal[Calendar.SECOND] = 0
                    cal[Calendar.MINUTE] = 0
                    cal[Calendar.HOUR_OF_DAY] = 0
                    cal.add(Calendar.HOUR_OF_DAY, 24)
                    nextDayTime = max(cal.timeInMillis, serverTime)
                    cal.add(Calendar.HOUR_OF_DAY, -24)
                    newAllFree = sp.getBoolean(appContext.getString(R.string.key_new_all_free), false)
                    // A fixed copy of the server time, used to skip themes, categories and works
                    // whose createdAt is still in the future.
                    val now = serverTime

                    // featured
                    val featuredList = mutableListOf<String>()
                    // Names of featured works, one per line. Category works with these names are
                    // filed under "Featured".
                    appContext.assets.open("data/featured").use {
                        featuredList.addAll(it.bufferedReader().readLines())
                    }

                    val ts = lastModified
                    val lastModifiedTime = sp.getLong("lastModifiedTime", 0)
                    val file = AtomicFile(File(appContext.filesDir, "online"))
                    // On the first run the catalogue is downloaded regardless of the header;
                    // otherwise the cached file is parsed again.
                    if (ts > lastModifiedTime || AppUtil.isFirstRun()) {
                        AppUtil.writeFile(file) { out ->
                            inputStream.copyTo(out)
                            sp.edit().putLong("lastModifiedTime", ts).apply()
                        }
                    }
                    // 读文件数据 解压
                    val jsonObject = try {
                        ZipInputStream(file.openRead()).use { zipIn ->
                            zipIn.nextEntry
                            JSONObject(zipIn.bufferedReader().readText())
                        }
                    } catch (e: Exception) {
                        // 重置
                        sp.edit().putLong("lastModifiedTime", 0).apply()
                        e.printStackTrace()
                        throw e
                    }

                    val themeDao = AppDatabase.getInstance(appContext).themeDao()
                    val workDao = AppDatabase.getInstance(appContext).workDao()

                    val themeArray = jsonObject["themes"] as JSONArray
                    val categoryArray = jsonObject["categories"] as JSONArray

                    val hasAllAsset = sp.getBoolean("hasAllAsset", false)
                    val hasEnd = jsonObject.has("end")
                    var timeOffset: Long
                    // With no "end" field and hasAllAsset set, the catalogue is used unshifted.
                    if (!hasEnd && hasAllAsset) {
                        timeOffset = 0L
                    } else {
                        // Installs that already had all assets start at cycle 1, other installs at
                        // 0.
                        var cycle = sp.getInt("cycle", if (hasAllAsset) 1 else 0)
                        val endTimestamp = jsonObject.optLong("end")
                        var latestNewFreeWork = "xxx"
                        // Finds the first category work whose updatedAt equals "end" and takes its
                        // name, with the cycle suffix, as the marker for the current cycle. If
                        // there is no match, the initial value is kept.
                        if (hasEnd) {
                            workLoop@ for (i in 0 until categoryArray.length()) {
                                val item = categoryArray[i] as JSONObject
                                val works = item["pics"] as JSONArray
                                for (j in 0 until works.length()) {
                                    val work = works[j] as JSONObject

                                    if (work["updatedAt"] as Long != endTimestamp) {
                                        continue
                                    }

                                    latestNewFreeWork = work["name"] as String
                                    if (cycle > 0) {
                                        latestNewFreeWork = buildCycleName(latestNewFreeWork, cycle)
                                    }
                                    break@workLoop
                                }
                            }
                        }

                        // On the first sync the default is serverTime itself, so the offset
                        // becomes minus seven days. A previous sync ten days earlier gives plus
                        // three days, which is 259,200,000 ms.
                        val lastServerTime = sp.getLong("lastServerTime", serverTime)
                        timeOffset = serverTime - lastServerTime - 7 * 24 * 3600000L
                        val extraTime = sp.getLong("extraTime", 0)

                        // Without stored extra time on a new install, the offset is measured from
                        // a fixed reference to local midnight today. This uses the default time
                        // zone, unlike the UTC day above, and keeps the milliseconds of
                        // serverTime.
                        if (extraTime <= 0 && !hasAllAsset) {
                            // offset from a fixed reference time to the start of today
                            val today = Calendar.getInstance()
                            today.time = Date(serverTime)
                            today[Calendar.HOUR_OF_DAY] = 0
                            today[Calendar.MINUTE] = 0
                            today[Calendar.SECOND] = 0
                            timeOffset = today.timeInMillis - 1551312000100L
                        } else if (timeOffset > 0) {
                            timeOffset += extraTime
                        }

                        // If the marker work is already in the database, this cycle was consumed:
                        // the cycle moves forward and is saved before shifting, so names get the
                        // next suffix.
                        if (hasEnd
                                && workDao.findByName(latestNewFreeWork) != null) {
                            // already added
                            cycle++
                            sp.edit().putInt("cycle", cycle).apply()
                        }

                        // Since extraTime is never stored below 0, the offset passed is at least
                        // 0. A -7 day gap with extraTime 0 shifts by the cycle term alone.
                        shiftTimestamps(themeArray, categoryArray, cycle, max(timeOffset, extraTime))
                    }

                    pendingThemes.clear()
                    pendingWorks.clear()

                    themeDao.getCountByKey("Featured")

                    // theme
                    for (i in 0 until themeArray.length()) {
                        val themeJson = themeArray[i] as JSONObject

                        val themeName = themeJson["name"] as String
                        val thumb = themeJson["thumb"] as String
                        val createdAt = themeJson["createdAt"] as Long

                        val updatedAt = themeJson["updatedAt"] as Long
                        // Themes are matched by name, and a cycle suffix added by shiftTimestamps
                        // makes a theme from a new cycle count as new.
                        if (createdAt > now || themeDao.getCountByName(themeName) > 0) {
                            continue
                        }

                        val works = themeJson["pics"] as JSONArray
                        val bgColor = if (themeJson.has("bgColor")) themeJson["bgColor"] as String else null

                        val theme = Theme(
                                null,
                                themeName,
                                thumb,
                                false,
                                baseUrl + "$thumb-large.webp" + urlSuffix,
                                baseUrl + "$thumb.webp" + urlSuffix,
                                bgColor,
                                createdAt,
                                updatedAt
                        )
                        var workAdded = false
                        for (j in 0 until works.length()) {
                            val workJson = works[j] as JSONObject
                            val workCreatedAt = workJson["createdAt"] as Long
                            val workUpdatedAt = workJson["updatedAt"] as Long
                            val work = newWork()
                            work.createdAt = workCreatedAt
                            work.updatedAt = workUpdatedAt
                            work.onlineUpdatedAt = workUpdatedAt
                            val workName = workJson["name"] as String
                            work.name = workName
                            work.theme = themeName
                            work.themeOrCategoryKey = thumb
                            work.thumbUri = baseUrl + "$workName.webp" + urlSuffix
                            work.configUri = baseUrl + "$workName.zip" + urlSuffix
                            // For example, positions 0 and 1 get flag 0, position 2 gets flag 2,
                            // and positions 3 and later get flag 1.
                            work.accessFlag = when {
                                j == 2 -> 2
                                j < 2 -> 0
                                else -> 1
                            }
                            pendingWorks.add(work)
                            workAdded = true
                        }
                        // A theme is queued only with at least one work. Theme works are not
                        // filtered by createdAt.
                        if (workAdded) {
                            pendingThemes.add(theme)
                        }
                    }

                    // category
                    val hasAdded = mutableMapOf<String, Boolean>()
                    for (i in 0 until categoryArray.length()) {
                        val category = categoryArray[i] as JSONObject
                        val key = category["name"] as String
                        val createdAt = category["createdAt"] as Long
                        val updatedAt = category["updatedAt"] as Long
                        if (createdAt > now) {
                            continue
                        }
                        if (!hasAdded.containsKey(key)) {
                            hasAdded[key] = themeDao.getCountByKey(key) > 0
                        }

                        val works = category["pics"] as JSONArray
                        // For a category that is already stored, works are walked in array order.
                        // Future ones are skipped, and the first one already stored ends the walk,
                        // so only works listed before it are added.
                        if (hasAdded[key]!!) {
                            // category already exists: only add works that are missing
                            for (j in 0 until works.length()) {
                                val work = works[j] as JSONObject
                                val workCreatedAt = work["createdAt"] as Long
                                if (workCreatedAt > now) {
                                    continue
                                }
                                if (workDao.countOf(work["name"] as String) > 0) {
                                    break
                                }
                                val workUpdatedAt = work["updatedAt"] as Long

                                val newItem = newWork()
                                newItem.createdAt = workCreatedAt
                                newItem.updatedAt = workUpdatedAt
                                newItem.onlineUpdatedAt = workUpdatedAt
                                val workName = work["name"] as String
                                newItem.name = workName
                                newItem.category = key
                                newItem.themeOrCategoryKey = key
                                newItem.thumbUri = baseUrl + "$workName.webp" + urlSuffix
                                newItem.configUri = baseUrl + "$workName.zip" + urlSuffix
                                newItem.accessFlag = 2
                                // A featured work is filed under the "Featured" key instead of its
                                // category.
                                if (featuredList.contains(workName)) {
                                    newItem.accessFlag = 2
                                    newItem.category = "Featured"
                                    newItem.themeOrCategoryKey = "Featured"
                                }
                                pendingWorks.add(newItem)
                            }
                        } else {
                            // A category theme uses its key as both name and thumb and has empty
                            // image URLs.
                            val theme = Theme(null, key, key, true, "", "", null, createdAt, updatedAt)
                            var workAdded = false
                            for (j in 0 until works.length()) {
                                val work = works[j] as JSONObject
                                val workCreatedAt = work["createdAt"] as Long
                                if (workCreatedAt > now) {
                                    continue
                                }
                                val workUpdatedAt = work["updatedAt"] as Long

                                val newItem = newWork()
                                newItem.createdAt = workCreatedAt
                                newItem.updatedAt = workUpdatedAt
                                newItem.onlineUpdatedAt = workUpdatedAt
                                val workName = work["name"] as String
                                newItem.name = workName
                                newItem.category = key
                                newItem.themeOrCategoryKey = key
                                newItem.thumbUri = baseUrl + "$workName.webp" + urlSuffix
                                newItem.configUri = baseUrl + "$workName.zip" + urlSuffix
                                newItem.accessFlag = 2
                                if (featuredList.contains(workName)) {
                                    newItem.accessFlag = 2
                                    newItem.category = "Featured"
                                    newItem.themeOrCategoryKey = "Featured"
                                }
                                pendingWorks.add(newItem)
                                workAdded = true
                            }
                            if (workAdded) {
                                pendingThemes.add(theme)
                            }
                        }
                    }

                    // keep check points and next works paired
                    nextWorks.sortBy { it.createdAt }
                    if (checkPoints.size != nextWorks.size) {
                        AppUtil.logVerbose("checkPoint/next, ${checkPoints.size}/${nextWorks.size}")
                        if (checkPoints.size > nextWorks.size) {
                            repeat(checkPoints.size - nextWorks.size) {
                                checkPoints.removeAt(0)
                            }
                        } else {
                            repeat(nextWorks.size - checkPoints.size) {
                                pendingWorks.add(nextWorks.removeAt(0))
                            }
                        }
                    }

                    // isFetching is cleared first, because flushPending would otherwise only run
                    // its callback. The latch is released once the insert thread has started, not
                    // when it finishes.
                    if (latch != null) {
                        isFetching.set(false)
                        flushPending()
                        latch.countDown()
                    }

                    AppUtil.logVerbose(
                            "serverTime:$serverTime checkpoints:${checkPoints.joinToString()}")

                    // Saving this server time makes the next sync measure its gap from this one.
                    // extraTime is saved only when positive.
                    sp.edit().putLong("lastServerTime", serverTime).apply()
                    if (timeOffset > 0) {
                        sp.edit().putLong("extraTime", timeOffset).apply()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isFetching.set(false)
            }
        }
    }

    /**
     * Writes the rows an earlier fetch left pending, then fetches again; the rows of that fetch
     * wait for the next flushPending.
     */
    fun startSync() {
        flushPending({ fetchData() })
    }

    /**
     * callback runs on the insert thread after the rows are committed, or on the caller's thread
     * when nothing is flushed. releaseNext lets one queued next work be released into this flush.
     */
    fun flushPending(
            callback: (()->Unit)? = null,
            releaseNext: Boolean = false
    ){
        // The callback still runs when nothing is flushed. With releaseNext set, one queued next work is
        // enough to proceed.
        if(isFetching.get() || isSaving.get()
                || (pendingThemes.isEmpty() && pendingWorks.isEmpty()
                        && (!releaseNext || nextWorks.isEmpty()))){
            callback?.invoke()
            return
        }

        isSaving.set(true)
        // The next work leaves the queue either way, but it is inserted only when no row with its
        // name exists yet.
        if(releaseNext && nextWorks.isNotEmpty()) {
            val next = nextWorks.removeAt(0)
            if(AppDatabase.getInstance(appContext).workDao().countOf(next.name) <= 0){
                pendingWorks.add(next)
            } else {
                AppUtil.logTrace("next already added")
            }
        }
        thread {
            // Themes and works commit together or not at all, and the lists are cleared only after
            // the transaction returns.
            AppDatabase.getInstance(appContext).runInTransaction {
                if(pendingThemes.isNotEmpty()) {
                    AppDatabase.getInstance(appContext).themeDao().insertAll(pendingThemes)
                }
                if(pendingWorks.isNotEmpty()) {
                    AppDatabase.getInstance(appContext).workDao().insertAll(pendingWorks)
                }
            }
            pendingThemes.clear()
            pendingWorks.clear()
            isSaving.set(false)
            callback?.invoke()
        }
    }

    /**
     * For example, "Rose" with cycle 2 becomes "Rose^2". Unsuffixed names are never given cycle 0.
     */
    private fun buildCycleName(name: String, cycle: Int): String {
        return "$name^$cycle"
    }

    /**
     * Called with the offset already at least 0. For example, cycle 1 with offset 0 gives a delta
     * of 31,449,600,000 ms.
     */
    private fun shiftTimestamps(
            themesArray: JSONArray,
            categoriesArray: JSONArray,
            cycle: Int,
            offset: Long
    ) {
        // every cycle moves the content forward by 364 days
        val deltaTime = cycle * 31449600000L + offset
        if (deltaTime <= 0) {
            return
        }

        // themes are renamed and shifted themselves, categories only through their works
        var isTheme = true
        for (array in arrayOf(themesArray, categoriesArray)) {
            for (i in 0 until array.length()) {
                val item = array[i] as JSONObject
                val itemUpdatedAt = item["updatedAt"] as Long
                // createdAt is rebuilt from updatedAt, so after shifting both fields hold the same
                // value. Category objects keep their own times, and only their works move.
                if (isTheme) {
                    if (cycle > 0) {
                        item.put("name", buildCycleName(item["name"] as String, cycle))
                    }
                    item.put("createdAt", itemUpdatedAt + deltaTime)
                    item.put("updatedAt", itemUpdatedAt + deltaTime)
                }

                val works = item["pics"] as JSONArray
                for (j in 0 until works.length()) {
                    val work = works[j] as JSONObject
                    if (cycle > 0) {
                        work.put("name", buildCycleName(work["name"] as String, cycle))
                    }

                    val workCreatedAt = (work["updatedAt"] as Long) + deltaTime
                    work.put("createdAt", workCreatedAt)
                    work.put("updatedAt", workCreatedAt)
                }
            }
            isTheme = false
        }
    }

    companion object {

        /**
         * Created lazily from the application context, so the shared instance does not hold an
         * activity.
         */
        private var instance: ContentSyncReceiver? = null
        fun getInstance(context: Context): ContentSyncReceiver {
            if (instance == null) {
                instance = ContentSyncReceiver(context.applicationContext)
            }
            return instance!!
        }

        /**
         * The content server's address; the system property "colorbynumber.content.url" replaces
         * it (the stand-in server in stubs/ is reached that way).
         */
        private val baseUrl get() = System.getProperty("colorbynumber.content.url", "https://content.example/public/")
        private val urlSuffix = ""
        private val onlineJsonFile = "online.json.zip"
        private val onlineUrl get() = baseUrl + onlineJsonFile + urlSuffix
        private val langUrl get() = baseUrl + "lang.json.zip" + urlSuffix
        /**
         * -1 until a content response succeeds, and kept only in memory.
         */
        private var serverTime: Long = -1
        private var syncElapsedTime: Long = -1
        private var nextDayTime: Long = -1
        private var newAllFree = false
        /**
         * Works held back for release by flushPending with releaseNext, paired by index with
         * checkPoints.
         */
        private val nextWorks = mutableListOf<Work>()
        private val checkPoints: MutableList<Long> = mutableListOf()

        /**
         * Keeps only the last path segment. For example, "x/y/c.webp" becomes baseUrl + "c.webp",
         * and a uri without a slash is used whole.
         */
        fun buildLocalUrl(uri: String): String {
            val target = uri.substring(uri.lastIndexOf('/') + 1)
            return baseUrl + target + urlSuffix
        }

        /**
         * True only while a check point is still ahead of the current server time and a next work
         * is waiting.
         */
        fun hasPendingWork() = checkPoints.isNotEmpty() && nextWorks.isNotEmpty()
                && getRemainingCheckTime() > 0
        fun getRemainingCheckTime(): Long {
            if(checkPoints.isEmpty()) return -1L
            // For example, a check point 60,000 ms past serverTime, with 20,000 ms elapsed since
            // the sync, leaves 40,000 ms.
            return checkPoints[0] - serverTime - (SystemClock.elapsedRealtime() - syncElapsedTime)
        }

        fun getConfigUrl(work: Work): String = baseUrl + work.name + ".zip" + urlSuffix

        /**
         * The server time of the last online fetch, carried forward; -1 before any fetch.
         */
        fun getSyncTimestamp(): Long = if (serverTime > 0) getServerTime() else -1L

        /**
         * A user who did not come from an install that already had all assets (see
         * SplashActivity.initAssetsIfNeeded).
         */
        fun isNewUser(): Boolean =
            instance?.let { !AppUtil.getPrefs(it.appContext).getBoolean("hasAllAsset", false) } ?: true

        /**
         * Stored by SplashActivity on the first start; 0 when unknown.
         */
        fun getFirstLaunchTime(): Long =
            instance?.let { AppUtil.getPrefs(it.appContext).getLong("firstLaunchTime", 0L) } ?: 0L

        /**
         * Stored by MainActivity when it last showed its daily prompt; 0 when unknown.
         */
        fun getLastShowTime(): Long =
            instance?.let { AppUtil.getPrefs(it.appContext).getLong("lastShowTime", 0L) } ?: 0L

        /**
         * Time left until the next UTC midnight computed at the last sync, counted down by elapsed
         * realtime. It can become negative once that midnight has passed.
         */
        fun getNextDayDelay() = nextDayTime - serverTime - (SystemClock.elapsedRealtime()
        - syncElapsedTime)

        /**
         * Before any fetch, both fields are -1, so this returns elapsedRealtime itself.
         */
        fun getServerTime(): Long {
            return serverTime + (SystemClock.elapsedRealtime() - syncElapsedTime)
        }

        /**
         * Before any fetch, recency depends only on cycle being below 3. After a fetch, a work is
         * recent when its online update time lies within 24 hours either side of the synced server
         * time.
         */
        fun isRecentWork(work: Work, cycle: Int = 0): Boolean {
            // theme work not recent
            if (work.theme != null) return false

            if (serverTime <= 0) return cycle < 3
            return abs(work.onlineUpdatedAt - serverTime) < 24 * 3600 * 1000L
        }
    }
}
