package com.ixtafen.colorbynumber

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.server.ContentServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** The data tests' fixtures: an old install's version-1 database, fresh singletons, catalogs. */
object DataTestSupport {
    const val T0 = 1546300800000L
    const val DAY = 86400000L
    private val servedCatalog = File("stubs/content/online.json.zip")

    val base: String get() = System.getProperty(ContentServer.PROPERTY)!!

    /** AppDatabase and ContentSyncReceiver keep one instance per process: no test sees another test's. */
    fun freshSingletons() {
        for (c in listOf(AppDatabase::class.java, ContentSyncReceiver::class.java)) {
            val field = c.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? AppDatabase)?.close()
            field.set(null, null)
        }
    }

    /** The version-1 schema, as an install of that version left database "db". */
    fun createVersion1(context: Context, themes: List<Map<String, Any?>>, works: List<Map<String, Any?>>) {
        val file = context.getDatabasePath("db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Work (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, theme TEXT, category TEXT, " +
                "thumbUri TEXT, artUri TEXT, indexUri TEXT, configUri TEXT, snapshotPath TEXT, paintPath TEXT, operateOrder TEXT, " +
                "doneColors TEXT, changeColors TEXT, liked INTEGER NOT NULL, showInMyWorkOnly INTEGER NOT NULL, " +
                "accessFlag INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, onlineUpdatedAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE Theme (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, isCategory INTEGER NOT NULL, " +
                "themeUri TEXT NOT NULL, thumbUri TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            themes.forEach { db.insertOrThrow("Theme", null, values(it)) }
            works.forEach { db.insertOrThrow("Work", null, values(it)) }
            db.version = 1
        }
    }

    /** A version-1 theme row whose images are [uri]-large.webp and [uri].webp. */
    fun theme(name: String, createdAt: Long, uri: String) = mapOf("name" to name, "isCategory" to 0,
        "themeUri" to "$uri-large.webp", "thumbUri" to "$uri.webp", "createdAt" to createdAt, "updatedAt" to createdAt)

    fun work(name: String, vararg columns: Pair<String, Any?>) = mapOf<String, Any?>("name" to name, "liked" to 0,
        "showInMyWorkOnly" to 0, "accessFlag" to 0, "createdAt" to T0, "updatedAt" to T0, "onlineUpdatedAt" to T0) + columns

    private fun values(row: Map<String, Any?>) = ContentValues().apply {
        row.forEach { (k, v) -> if (v is Number) put(k, v.toLong()) else put(k, v as String?) }
    }

    fun zip(entry: String, json: JSONObject): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(entry)); it.write(json.toString().toByteArray()) }
    }.toByteArray()

    /** The sample catalog the content server stand-in serves. */
    fun catalog(): JSONObject = ZipInputStream(servedCatalog.inputStream()).use { it.nextEntry; JSONObject(it.reader().readText()) }

    /** A catalog entry released on day [day] after T0: a work, or with [pics] a category, with [thumb] a theme. */
    fun entry(name: String, day: Int, vararg pics: JSONObject, thumb: String? = null): JSONObject =
        JSONObject().put("name", name).put("createdAt", T0 + day * DAY).put("updatedAt", T0 + day * DAY).put("thumb", thumb)
            .apply { if (pics.isNotEmpty()) put("pics", JSONArray(pics.toList())) }

    /** Serves the sample catalog again after a test changed it. */
    fun restoreCatalog() = ContentServer.put("online.json.zip", servedCatalog.readBytes())

    /** Neither fetching nor saving. */
    fun idle(sync: ContentSyncReceiver) = listOf("isFetching", "isSaving").none {
        (ContentSyncReceiver::class.java.getDeclaredField(it).apply { isAccessible = true }.get(sync) as AtomicBoolean).get()
    }
}
