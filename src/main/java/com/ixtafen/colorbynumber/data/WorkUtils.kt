/*
 * Helpers around the Work entity: new rows and clones, their files under the app's files
 * directory, parsing of a work's config and colour replacements, and the unlock and work-action
 * dialogs. The work dialog ties these together. Starting anew clones the work, then copies or
 * clears the original's files, saves both rows in one transaction and opens the original. Delete
 * clears progress or removes the row. Share appears only when the recorded steps cover every cell
 * that simpleColorMap counts.
 */
@file:JvmName("WorkKt")

package com.ixtafen.colorbynumber.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.ixtafen.colorbynumber.ColorActivity
import com.ixtafen.colorbynumber.ShareActivity
import com.ixtafen.colorbynumber.SubscribeActivity
import com.ixtafen.colorbynumber.decryptStream
import com.ixtafen.colorbynumber.imageSuffix
import com.ixtafen.colorbynumber.openStream
import com.ixtafen.colorbynumber.runAfterAd
import com.ixtafen.colorbynumber.setLastId
import com.ixtafen.colorbynumber.ContentSyncReceiver
import com.ixtafen.colorbynumber.toUri
import com.ixtafen.colorbynumber.R
import com.yifants.sdk.SDKAgent
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

const val WORK_FREE = 0
const val WORK_PRIME = 1
const val WORK_AD = 2
/**
 * Bit mask that paletteAvaible tests against unlockFlags.
 */
const val WORK_UNLOCK_PALETTE = 1

fun newWork(): Work {
    return Work(null,
            UUID.randomUUID().toString(),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            false,
            false,
            0,
            0,
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            0)
}

/**
 * A random UUID name keeps clashes unlikely, which matters because copyFile's copyTo does not
 * overwrite an existing file.
 */
fun newWorkFile(context: Context): File {
    return File(workDir(context), UUID.randomUUID().toString())
}

/**
 * Like workDataDir and workDir, this creates the directory on first use and ignores mkdir's
 * result, so a failed create shows up only when a file is written.
 */
fun workThumbDir(context: Context): File {
    val thumbDir = File(context.filesDir, "thumb")
    if(!thumbDir.exists()) thumbDir.mkdir()
    return thumbDir
}

fun workDataDir(context: Context): File {
    val workDataDir = File(context.filesDir, "data")
    if (!workDataDir.exists()) workDataDir.mkdir()
    return workDataDir
}

fun workDir(context: Context): File {
    val workDir = File(context.filesDir, "work")
    if (!workDir.exists()) workDir.mkdir()
    return workDir
}

/**
 * A saved snapshot wins; without one the image comes from thumbUri plus imageSuffix.
 */
fun Work.uri(): Uri {
    return if (snapshotPath == null) {
        thumbUri().toUri()
    } else {
        snapshotPath!!.toUri(true)
    }
}

val Work.uri: Uri get() = uri()

fun Work.thumbUri(): String = thumbUri + imageSuffix

/**
 * Progress and file paths are copied as they are, so the clone shares the original's files until
 * copyFile or reset repoints the original. Setting showInMyWorkOnly to true keeps the clone out of
 * getAllNew, getNew and findByKey.
 */
fun Work.clone(): Work = newWork().also {
    it.name = name
    it.theme = theme
    it.themeOrCategoryKey = themeOrCategoryKey
    it.category = category
    it.thumbUri = thumbUri
    it.artUri = artUri
    it.indexUri = indexUri
    it.colorUri = colorUri
    it.configUri = configUri
    it.snapshotPath = snapshotPath
    it.paintPath = paintPath
    it.operateOrder = operateOrder
    it.doneColors = doneColors
    it.changeColors = changeColors
    it.showInMyWorkOnly = true
    it.accessFlag = accessFlag
    it.unlockFlags = unlockFlags
    it.onlineUpdatedAt = onlineUpdatedAt
    it.createdAt = createdAt
    it.updatedAt = updatedAt
    it.fixMinRadius = fixMinRadius
}

/**
 * Requires snapshotPath, while paintPath is optional. Each file is copied to a fresh name in
 * workDir and the work is repointed at the copy, so the old files stay with the clone.
 */
fun Work.copyFile(context: Context) {
    val file = newWorkFile(context)
    File(snapshotPath!!).copyTo(file)
    snapshotPath = file.absolutePath
    if (paintPath != null) {
        val paintFile = newWorkFile(context)
        File(paintPath!!).copyTo(paintFile)
        paintPath = paintFile.absolutePath
    }
    updatedAt = System.currentTimeMillis()
}

/**
 * Deletes the files, then clears progress and sets updatedAt back to createdAt.
 */
fun Work.cleanUp() {
    if (paintPath != null) File(paintPath!!).delete()
    if (snapshotPath != null) File(snapshotPath!!).delete()
    paintPath = null
    snapshotPath = null
    operateOrder = null
    changeColors = null
    doneColors = null
    updatedAt = createdAt
}

/**
 * Unlike cleanUp, this leaves the files on disk, because after clone() the copy still points at
 * them. Only the references are cleared.
 */
fun Work.reset() {
    snapshotPath = null
    paintPath = null
    operateOrder = null
    doneColors = null
    changeColors = null
    updatedAt = System.currentTimeMillis()
}

/**
 * showWorkDialog calls this when the config cannot be read, to repoint configUri.
 */
fun Work.resetRemote() {
    configUri = ContentSyncReceiver.getConfigUrl(this)
    updatedAt = System.currentTimeMillis()
}

/**
 * Only zip-scheme configs are checked. A path of /abc-color.txt gives the key abc, and the result
 * is whether data/abc exists. configUri must be set and the file name must contain a dot.
 */
fun Work.isConfigExist(context: Context): Boolean {
    val colorArt = configUri!!.toUri()
    return if (colorArt.scheme == "zip") {
        val fileName = colorArt.path!!.substring(1, colorArt.path!!.length)
        val key = fileName.substring(0, fileName.indexOf(".")).replace("-color", "")
        val dataFile = File(workDataDir(context), key)
        return dataFile.exists()
    } else {
        false
    }

}

/**
 * Maps cell index to the displayed colour in file order. A repeated index overwrites the colour
 * but keeps its first position.
 */
@SuppressLint("Recycle")
fun Work.simpleColorMap(context: Context): Map<Int, Int> {
    val map = LinkedHashMap<Int, Int>()
    val changeColors = changeColors()

    openStream(configUri!!.toUri(), context).decryptStream().bufferedReader().useLines {
        var minR = 4f
        var first = true
        it.forEach {
            val cell = it.split(",")

            // the first line carries the minimum radius, the others one cell each
            if (first) {
                first = false
                // With fixMinRadius the threshold stays 4 whatever the header's seventh field
                // says.
                minR = if (fixMinRadius) 4f else if (cell.size > 6) cell[6].toFloat() else 4f
            } else {
                // Cells no larger than minR are left out, so they do not count toward the share
                // check in showWorkDialog.
                if (cell[4].toFloat() > minR) {
                    // Appending 00 shifts the hex value left by 8 bits: 1A becomes 0x1A00, which
                    // is 6656.
                    val index = (cell[0] + "00").toInt(16)
                    // Forces full alpha: FF0000 becomes 0xFFFF0000.
                    var color = (cell[1].toInt(16) or 0xFF000000.toInt())
                    // A replacement applies only when its key equals the colour after alpha is
                    // set.
                    if (changeColors.containsKey(color)) {
                        color = changeColors[color]!!
                    }
                    map[index] = color
                }
            }
        }
    }

    return map
}

/**
 * Infix and binds tighter than >, so this tests bit 1: unlockFlags 3 gives true and 2 gives false.
 */
fun Work.paletteAvaible() = unlockFlags and WORK_UNLOCK_PALETTE > 0

/**
 * Entries look like a:b, both hex, separated by commas. Null or empty input gives an empty map,
 * and an entry without a colon throws IndexOutOfBoundsException.
 */
fun Work.changeColors(): Map<Int, Int> = LinkedHashMap<Int, Int>().also { map ->
    if (!TextUtils.isEmpty(changeColors)) {
        changeColors!!.split(",").forEach {
            val pair = it.split(":")
            map[pair[0].toInt(16)] = pair[1].toInt(16)
        }
    }
}

fun showUnlockDialog(context: Context, work: Work) {
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.dialog_unlock, null)
    view.findViewById<ImageView>(R.id.im).setImageURI(work.uri())
    val dialog = AlertDialog.Builder(context, R.style.Dialog)
            .setView(view)
            .create()
    view.findViewById<View>(R.id.close).setOnClickListener {
        dialog.dismiss()
    }
    view.findViewById<View>(R.id.watchAd).apply {
        val key = "freeart"
        // The ad button is shown only if the SDK reports a video for this key when the dialog is
        // built.
        visibility = if (SDKAgent.hasVideo(key)) View.VISIBLE else View.GONE
        setOnClickListener {
            dialog.dismiss()
            runAfterAd {
                SDKAgent.showVideo(key)
                // Needs work.id to be non-null.
                setLastId(work.id!!)
            }
        }
    }

    view.findViewById<View>(R.id.subscribe).apply {
        val key = "pay_estimate"
        // Subscribe is offered only when the online parameter is exactly "1".
        val payEstimate = SDKAgent.getOnlineParam(key) == "1"
        visibility = if (payEstimate) View.VISIBLE else View.GONE
        setOnClickListener {
            dialog.dismiss()
            SubscribeActivity.Launcher.launch(context)
        }
    }

    dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    dialog.show()
}

fun showWorkDialog(
        context: Context,
        work: Work,
        showDelete: Boolean = true,
        fromLike: Boolean = false,
        hasCopy: Boolean = true,
        callback: (Int) -> Unit
) {
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.dialog_work, null)
    view.findViewById<ImageView>(R.id.im).setImageURI(work.uri())
    val dialog = AlertDialog.Builder(context, R.style.Dialog)
            .setView(view)
            .create()

    view.findViewById<View>(R.id.close).setOnClickListener {
        dialog.dismiss()
    }
    // From the liked list the start-anew button is hidden. Otherwise hasCopy swaps its icon and
    // chooses between copy and reset below.
    if (fromLike) {
        view.findViewById<View>(R.id.new_).visibility = View.GONE
    } else {
        view.findViewById<ImageView>(R.id.new_).apply {
            if (hasCopy) setImageResource(R.drawable.popup_ic_copy)
        }

        view.findViewById<View>(R.id.new_).setOnClickListener {
            dialog.dismiss()
            // The clone is taken before copyFile or reset changes the original, so it keeps the
            // current progress.
            val clone = work.clone()
            val appDatabase = AppDatabase.getInstance(context)
            if (hasCopy) {
                work.copyFile(context)
            } else {
                work.reset()
            }
            // One transaction saves the clone and the updated original together.
            appDatabase.runInTransaction {
                appDatabase.workDao().insert(clone)
                appDatabase.workDao().update(work)
            }
            ColorActivity.openWorkItem(context, work)
            callback(R.id.new_)
        }
    }

    // Share needs a recorded order and a non-http config, because simpleColorMap opens configUri
    // as a stream.
    if (!TextUtils.isEmpty(work.operateOrder) && !work.configUri!!.startsWith("http")) {
        try {
            // Shown once the comma-separated steps number at least the counted cells: 120 steps
            // against 118 cells qualifies.
            if (work.operateOrder!!.split(",").size >= work.simpleColorMap(context).size) {
                view.findViewById<View>(R.id.share).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        dialog.dismiss()
                        ShareActivity.start(context, work.id!!)
                    }
                }
            }
        } catch (e: Exception) {
            // A missing file or a short line repoints configUri and saves the row. Other
            // exceptions are ignored. In both cases share is not made visible.
            if (e is FileNotFoundException || e is IndexOutOfBoundsException) {
                work.resetRemote()
                AppDatabase.getInstance(context).workDao().update(work)
            }
        }
    }

    if (showDelete) {
        view.findViewById<View>(R.id.delete).setOnClickListener {
            if (fromLike) {
                AlertDialog.Builder(context).setTitle(R.string.remove_liked)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            work.liked = false
                            // The callback runs before the database write.
                            callback(R.id.delete)
                            AppDatabase.getInstance(context).workDao().update(work)
                            dialog.dismiss()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            } else {
                AlertDialog.Builder(context).setTitle(R.string.delete)
                        .setMessage(R.string.hint_cannot_revoke)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            work.apply {
                                // cleanUp deletes the files first. A row shown only in My Works is
                                // then removed, while a catalogue row is kept with its progress
                                // cleared.
                                cleanUp()
                                callback(R.id.delete)
                                if (showInMyWorkOnly) {
                                    AppDatabase.getInstance(context).workDao().delete(this)
                                } else {
                                    AppDatabase.getInstance(context).workDao().update(this)
                                }
                                dialog.dismiss()
                            }
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
            }
        }
    } else {
        view.findViewById<View>(R.id.delete).visibility = View.GONE
    }

    view.findViewById<View>(R.id.continue_).setOnClickListener {
        dialog.dismiss()
        ColorActivity.openWorkItem(context, work)
        callback(R.id.continue_)
    }

    // Tapping the image acts as continue and reports R.id.continue_ to the callback.
    view.findViewById<View>(R.id.im).setOnClickListener {
        dialog.dismiss()
        ColorActivity.openWorkItem(context, work)
        callback(R.id.continue_)
    }
    dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    dialog.show()
}
