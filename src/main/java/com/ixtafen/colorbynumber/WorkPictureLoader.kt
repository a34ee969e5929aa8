/*
 * Loads a work's picture into the activity's PaintView. When the config URI starts with http, the
 * stream is saved to the work data dir unless that file already exists, and ZipWorkPathsAction
 * then runs. Next, the work's change and done colour strings are parsed. If the activity is still
 * alive, they go to the PaintView load together with a ColorDataProvider and a
 * ColorBoardSetupAction. If a zip, data-format, state or IO error occurs, the saved file is
 * deleted and the work is reset and updated in the database. Any failure finishes the activity.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.resetRemote
import com.ixtafen.colorbynumber.data.workDataDir
import com.ixtafen.nopaint.PaintView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.zip.DataFormatException
import java.util.zip.ZipError
import java.util.zip.ZipException

/**
 * 加载作品画布
 */
internal class WorkPictureLoader(
    val work: Work,
    val context: Context,
    private val activityRef: WeakReference<ColorActivity>,
) : () -> Unit {
    override fun invoke() {
        // 最高优先级
        Thread.currentThread().priority = Thread.MAX_PRIORITY
        try {
            AppUtil.logVerbose("pic ${work.name}")
            // configUri must be non-null. If it is null, the NullPointerException is not among the
            // reset cases, so the only result is that the activity finishes.
            work.configUri!!.let {
                if (it.startsWith("http")) {
                    AppUtil.openStream(AppUtil.parseUri(it), context).use { inputStream ->
                        val path = work.name.split("^")[0]
                        val action = ZipWorkPathsAction(path, this)
                        val file = File(workDataDir(context), path)
                        if (file.exists()) {
                            action.invoke()
                        } else {
                            val activity = activityRef.get()!!
                            // The file stays marked as temp until both the copy and
                            // ZipWorkPathsAction finish, and is cleared then if the activity still
                            // exists.
                            ColorActivity.setTempFile(activity, file)
                            FileOutputStream(file).use { outputStream ->
                                inputStream.copyTo(outputStream)
                                action.invoke()
                                activityRef.get()?.let { current -> ColorActivity.setTempFile(current, null) }
                            }
                        }
                    }
                }
            }
            val activity = activityRef.get()
            if (activity != null && !AppUtil.isFinishOrDestroyed(activity)) {
                val changeColorMap = LinkedHashMap<Int, Int>()
                work.changeColors.apply {
                    if (!isNullOrEmpty()) {
                        split(",").forEach { entry ->
                            val pair = entry.split(":")
                            // Entries are comma-separated hex pairs key:value; for example,
                            // ff0000:00ff00 maps 0xff0000 to 0x00ff00, and a later duplicate key
                            // overwrites an earlier one.
                            changeColorMap[pair[0].toInt(16)] = pair[1].toInt(16)
                        }
                    }
                }
                var doneColorSet: MutableSet<Int> = LinkedHashSet()
                work.doneColors.apply {
                    if (!isNullOrEmpty()) {
                        // A comma-separated hex list; duplicates collapse and first-seen order is
                        // kept.
                        doneColorSet = split(",").map { it.toInt(16) }.toMutableSet()
                    }
                }
                activity.findViewById<PaintView>(R.id.colorView).load(
                    activity,
                    ColorDataProvider(activity, this, changeColorMap),
                    ColorBoardSetupAction(activity, changeColorMap, doneColorSet)
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            when (e) {
                is ZipException, is DataFormatException, is ZipError,
                is IllegalStateException, is IOException -> {
                    // This uses the same ^ prefix as above, so the saved file is removed and the
                    // next load downloads it again.
                    File(workDataDir(context), work.name.split("^")[0]).delete()
                    work.resetRemote()
                    AppDatabase.getInstance(context).workDao().update(work)
                }
            }
            // Every Throwable, whether or not it reset the work, ends by finishing the activity on
            // the UI thread if it is still referenced.
            activityRef.get()?.let { it.runOnUiThread(FinishActivityRunnable(it)) }
        }
    }
}
