/*
 * Shows a finished coloring work and lets the user share it, or save it to the gallery, as a JPEG
 * image or an MP4 video. onCreate loads the Work by id and draws a preview. Works with an operate
 * order are drawn through ColoringDrawable, whose completion callback hides the loader and fills
 * in recommendations. A tap on share or gallery runs prepareAndShare, which may ask for image or
 * video and sets isVideo. shareChosenFormat then builds the file on a worker thread and caches it
 * in imageFile or videoFile. dispatchShare either saves that file or sends it to another app, and
 * onDestroy deletes both cached files.
 */
package com.ixtafen.colorbynumber

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import share.social.media.SocialMedia
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.changeColors
import com.ixtafen.colorbynumber.data.resetRemote
import com.ixtafen.colorbynumber.data.thumbUri
import com.ixtafen.colorbynumber.data.uri
import com.ixtafen.nopaint.ColorSource
import com.ixtafen.nopaint.ColoringDrawable
import com.ixtafen.nopaint.CanvasLayer
import com.ixtafen.nopaint.FrameComposer
import com.ixtafen.nopaint.ProviderBase
import com.ixtafen.nopaint.ResourceProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.pixplicity.sharp.Sharp
import permissions.dispatcher.PermissionRequest
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Collections
import kotlin.concurrent.thread

class ShareActivity : BaseActivity() {

  companion object {

    /**
     * onCreate reads both extras. The id selects the Work, and refresh set to true evicts that
     * work's preview image from the pipeline cache before it is shown again.
     */
    fun start(context: Context, id: Long, refresh: Boolean = false) {
      context.startActivity(Intent(context, ShareActivity::class.java)
          .putExtra("EXTRA_ID", id)
          .putExtra("EXTRA_REFRESH", refresh)
      )
    }

  }

  /**
   * Assigned in onCreate from the database and read by nearly every method and provider below, so
   * nothing may touch it before onCreate runs.
   */
  private lateinit var work: Work
  /**
   * Set only by the image/video choice dialog in prepareAndShare. When that dialog is skipped it
   * stays false, so only the image path is used. It decides which cached file launchShareIntent
   * and saveToGallery pick.
   */
  private var isVideo = false
  /**
   * Cached MP4. It is assigned only after writeVideo succeeds, so a failed run leaves it null and
   * the next tap generates again.
   */
  private var videoFile: File? = null
  private var imageFile: File? = null
  /**
   * Set before leaving for another work or the More screen, so that onStop closes this screen
   * instead of leaving it in the back stack.
   */
  private var finishOnStop = false

  /**
   * Returning true consumes every key, including Back, so the image-processing dialog cannot be
   * dismissed by key while the worker thread runs.
   */
  private object SaveKeyListener: DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = true
  }

  /**
   * Same key-swallowing behaviour for the video progress dialog, which is also not cancelable by
   * an outside touch.
   */
  private object ProcessingKeyListener: DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = true
  }

  /**
   * Used as the rationale snackbar's OK action. Tapping it does nothing beyond the snackbar's own
   * dismissal.
   */
  private object NoOpClickListener: View.OnClickListener {
    override fun onClick(view: View) {

    }
  }

  /**
   * Below API 23 (M) it first tries AppUtil.createImageFile and falls back to a temp file if that
   * throws. From M on it always uses a temp file, whose name launchShareIntent then places in a
   * content URI.
   */
  private fun createTempShareFile(extension: String): File {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      try {
        AppUtil.createImageFile(this, extension)
      } catch (ignore: Exception) {
        File.createTempFile("share", extension)
      }
    } else {
      File.createTempFile("share", extension)
    }
  }

  private fun launchShareIntent(socialMedia: SocialMedia) {
    val file = if (isVideo) videoFile else imageFile
    // From M on, only the file name is carried, under a "share" path of the configured authority.
    // Older versions pass a plain file URI. The !! throws if the chosen file was never built.
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Uri.parse("content://${resources.getString(R.string.authorities)}/share/${file!!.name}")
    } else {
      Uri.fromFile(file)
    }
    var intent = Intent(Intent.ACTION_SEND).apply {
      type = if (isVideo) "video/mp4" else "image/jpeg"
      putExtra(Intent.EXTRA_STREAM, uri)
    }
    // COMMON wraps the intent in a chooser. Any other target is pinned to that target's package,
    // so nothing else can receive it.
    if (socialMedia != SocialMedia.COMMON) {
      intent.setPackage(socialMedia.pkg)
    } else {
      intent = Intent.createChooser(intent, getString(R.string.share))
    }
    // If nothing resolves, for example the target app is not installed, the user sees a toast
    // naming the enum constant and no event is tracked.
    if (packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
      trackShareEvent(socialMedia)
      startActivity(intent)
    } else {
      Toast.makeText(this, getString(R.string.format_app_miss, socialMedia.name), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Reached only when no video is cached. Non-gallery targets generate at once. For the gallery
   * above API 27 the direct call is tried first. Its catch only sees errors thrown before the
   * worker thread starts, because failures inside the thread are handled in generateVideo.
   */
  private fun startShare(socialMedia: SocialMedia) {
    if (socialMedia != SocialMedia.GALLERY) {
      generateVideo(socialMedia)
    } else {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
        try {
          generateVideo(SocialMedia.GALLERY)
        } catch (e: Exception) {
          generateVideoWithPermissionCheck(this, socialMedia)
        }
      } else {
        generateVideoWithPermissionCheck(this, socialMedia)
      }
    }
  }

  /**
   * Runs on the worker thread started by shareChosenFormat. The outline is loaded as a vector
   * drawable from artUri and drawn under the coloring. The output is a square of the export size.
   */
  private fun buildImageFile() {
    if (imageFile == null) {
      val file = createTempShareFile(".jpg")
      val drawable = AppUtil.openStream(work.artUri!!.toUri(), this).use {
        Sharp.loadInputStream(it).drawable
      }
      // This single Canvas is bound to the result bitmap in both branches and is reused later to
      // draw the watermark. The watermark therefore lands on whichever bitmap was bound last.
      val canvas = Canvas()
      // The export edge length comes from preferences and defaults to 1024, giving for example a
      // 1024×1024 JPEG.
      val exportSize = AppUtil.getDefaultPrefs(this).getInt(
              getString(R.string.key_export_size),
              1024
      )
      // With no operate order there is no coloring data, so only the outline on a white square is
      // exported.
      val result = if (work.operateOrder == null) {
        Bitmap.createBitmap(exportSize, exportSize, Bitmap.Config.ARGB_8888).apply {
          eraseColor(Color.WHITE)
          canvas.setBitmap(this)
          drawable.setBounds(0, 0, width, height)
          drawable.draw(canvas)
        }
      } else {
        val bitmap = if (work.paintPath == null) {
          // With no saved painting, the coloring is recomposed from the work's index, color and
          // lookup streams. DST_ATOP with opaque white then fills every transparent pixel with
          // white while keeping painted pixels.
          FrameComposer.composeTexture(this, object : ColorSource {
            override val isAutoFill: Boolean get() {
              return work.fixMinRadius
            }

            override val colorMap: Map<Int, Int> get() {
              return work.changeColors()
            }

            override val indexStream: InputStream get() {
              return AppUtil.toIndexStream(AppUtil.decodeStream(AppUtil.openStream(work.indexUri!!.toUri(), this@ShareActivity)))
            }

            override val colorStream: InputStream? get() {
              val uri = work.colorUri
              return if (uri != null) AppUtil.openStream(uri.toUri(), this@ShareActivity) else null
            }

            override val lookupStream: InputStream get() {
              return AppUtil.decodeStream(AppUtil.openStream(work.configUri!!.toUri(), this@ShareActivity))
            }

            override val operateOrder: List<Int> get() {
              // Each comma-separated token is read as hex after "00" is appended. For example "1a"
              // becomes 0x1a00, which is 6656.
              return work.operateOrder!!.split(",")
                      .map { "${it}00".toInt(16) }
            }
          }, false).apply {
            Canvas(this).apply {
              drawColor(Color.WHITE, PorterDuff.Mode.DST_ATOP)
              setBitmap(null)
            }
          }
        } else {
          // A saved painting is decoded as is, and its size may differ from the export size.
          AppUtil.openStream(work.paintPath!!.toUri(true), this).use {
            BitmapFactory.decodeStream(it)
          }
        }
        // Only resizes when needed. For example, a 2048×2048 painting is filtered down to
        // 1024×1024, while a painting that already matches is used directly.
        val scaledBitmap = if (bitmap.width != exportSize || bitmap.height != exportSize) {
          Bitmap.createScaledBitmap(bitmap, exportSize, exportSize, true)
        } else {
          bitmap
        }
        // MULTIPLY darkens the white-backed outline by the painted colors. White paint keeps the
        // underlying pixel unchanged, so the outline lines stay visible through the colors.
        val paint = Paint().apply {
          xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }
        Bitmap.createBitmap(scaledBitmap.width, scaledBitmap.height, scaledBitmap.config).apply {
          eraseColor(Color.WHITE)
          drawable.setBounds(0, 0, width, height)
          canvas.setBitmap(this)
          drawable.draw(canvas)
          canvas.drawBitmap(scaledBitmap, 0f, 0f, paint)
        }
      }
      if (!AppUtil.getDefaultPrefs(this).getBoolean(getString(R.string.key_remove_watermark), false)) {
        // The watermark is decoded mutable because eraseColor and a Canvas drawing into it both
        // need a mutable bitmap.
        val watermark = BitmapFactory.decodeResource(
                resources,
                R.drawable.share_img_watermark,
                BitmapFactory.Options().apply {
                  inMutable = true
                }
        )
        // Custom text replaces the stock watermark only for subscribers who have stored some text.
        // Everyone else gets the watermark image unchanged.
        val customText = if (AdPurchaseStore.getInstance(this).isSubscribed()) {
          AppUtil.getPrefs(this).getString(getString(R.string.key_custom_text), null)
        } else null
        if (customText != null) {
          // The stock artwork is wiped to transparent, the text background drawable is drawn, and
          // the text is centered horizontally. Its baseline sits at height/1.6, e.g. 62.5 for an
          // 100-pixel-tall watermark.
          watermark.eraseColor(Color.TRANSPARENT)
          val watermarkCanvas = Canvas(watermark)
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = 32f
          }.also {
            val drawable = ContextCompat.getDrawable(this, R.drawable.bg_setting_custom_text)!!
            drawable.setBounds(0, 0, watermark.width, watermark.height)
            drawable.draw(watermarkCanvas)
            watermarkCanvas.drawText(customText, watermark.width / 2f, watermark.height / 1.6f, it)
          }
          watermarkCanvas.setBitmap(null)
        }
        // the watermark goes into the bottom right corner
        val leftTop = (result.width - watermark.width).toFloat() to (result.height - watermark.height).toFloat()
        // For example, a 1024-pixel result with a 200×80 watermark places it at (824, 944).
        canvas.drawBitmap(watermark, leftTop.first, leftTop.second, null)
      }
      // The image is built once per screen. Later shares reuse imageFile while it is non-null; it
      // is set only once the file is written, so a failed build is tried again on the next tap.
      file.outputStream().use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      imageFile = file
    }
  }

  /**
   * Copies whichever cached file matches isVideo into a new gallery file, then broadcasts a media
   * scan so it shows up. Any exception shows the failure toast, for instance a missing cached file
   * or a target that already exists.
   */
  fun saveToGallery() {
    try {
      val newFile = AppUtil.createImageFile(this, if (isVideo) ".mp4" else ".jpg")
      val file = if (isVideo) videoFile else imageFile
      file!!.copyTo(newFile)
      AppUtil.logVerbose("save2Gallery path: ${newFile.absolutePath}")
      sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
        data = Uri.fromFile(newFile)
      })
      Toast.makeText(this, R.string.save_successfully, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
      Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show()
    }
  }

  private fun requestSaveToGallery() {
    // Saving always goes through the permission-checked wrapper, which then calls saveToGallery.
    saveToGalleryWithPermissionCheck(this)
  }

  /**
   * Reuses a cached file when one exists. Otherwise a video is handed to startShare, and an image
   * is built off the main thread behind a modal dialog before being dispatched.
   */
  fun shareChosenFormat(socialMedia: SocialMedia) {
    if (isVideo) {
      if (videoFile == null) {
        startShare(socialMedia)
      } else {
        dispatchShare(socialMedia)
      }
    } else {
      if (imageFile == null) {
        val dialog = AlertDialog.Builder(this, R.style.Dialog)
          .setView(layoutInflater.inflate(R.layout.dialog_processing2, null))
          .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(SaveKeyListener)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()

        thread {
          try {
            buildImageFile()
            runOnUiThread { dispatchShare(socialMedia) }
          } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show() }
            // A missing source file resets the work's remote state and writes the work back to the
            // database. This happens from this worker thread, not the UI thread.
            if (e is FileNotFoundException) {
              work.resetRemote()
              AppDatabase.getInstance(this).workDao().update(work)
            }
          } finally {
            // Dismissal is skipped once the activity is finishing or destroyed, and is otherwise
            // posted to the main thread.
            if (!isFinishOrDestroyed()) postToMainThread { runOnUiThread { dialog.dismiss() } }
          }
        }
      } else {
        dispatchShare(socialMedia)
      }
    }
  }

  private fun prepareAndShare(socialMedia: SocialMedia) {
    // Works without an operate order, and devices below API 18, skip the choice and share an image
    // with isVideo left false.
    if (work.operateOrder.isNullOrBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      shareChosenFormat(socialMedia)
    } else {
      val view = layoutInflater.inflate(R.layout.dialog_generate, null)
      val dialog = AlertDialog.Builder(this, R.style.Dialog).setView(view).create()
      view.findViewById<View>(R.id.close).setOnClickListener(DismissClickListener(dialog))
      // Both choice buttons close the dialog and set isVideo before sharing, because
      // shareChosenFormat branches on that flag.
      view.findViewById<View>(R.id.video).setOnClickListener {
        dialog.dismiss()
        isVideo = true
        shareChosenFormat(socialMedia)
      }
      view.findViewById<View>(R.id.picture).setOnClickListener {
        dialog.dismiss()
        isVideo = false
        shareChosenFormat(socialMedia)
      }
      dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
      dialog.show()
    }
  }

  private fun dispatchShare(socialMedia: SocialMedia) {
    // The gallery target saves locally. Every other target, COMMON included, goes through a send
    // intent.
    if (socialMedia == SocialMedia.GALLERY) {
      requestSaveToGallery()
    } else {
      launchShareIntent(socialMedia)
    }
  }

  private fun trackShareEvent(socialMedia: SocialMedia) {
    // Only the FACEBOOK and INSTAGRAM targets send an analytics event, and only after an intent
    // has resolved in launchShareIntent.
    when (socialMedia) {
      SocialMedia.FACEBOOK -> Adjust.trackEvent(AdjustEvent("FACEBOOK_EVENT_TOKEN"))
      SocialMedia.INSTAGRAM -> Adjust.trackEvent(AdjustEvent("INSTAGRAM_EVENT_TOKEN"))
      else -> {}
    }
  }

  /**
   * Called only from the preview's completion callback, and only when the network is connected. It
   * reveals the headings and fills up to four thumbnails with other works that share this work's
   * theme or category key.
   */
  private fun loadRecommendations() {
    if (AppUtil.isNetworkConnected(this)) {
      arrayOf<TextView>(findViewById(R.id.mayLike), findViewById(R.id.more)).forEach {
        it.visibility = View.VISIBLE
      }
      val dao = AppDatabase.getInstance(this).workDao()
      val liveData = dao.findByKey(work.themeOrCategoryKey!!)
      liveData.observe(this, object : Observer<List<Work>> {
        override fun onChanged(works: List<Work>?) {
          if (works != null) {
            // Shuffles the emitted list in place, so each visit shows a different selection. The
            // current work is then filtered out.
            Collections.shuffle(works)
            val list = works.filter { w -> w.id != work.id }
            val badges = arrayOf<ImageView>(findViewById(R.id.badge1), findViewById(R.id.badge2), findViewById(R.id.badge3), findViewById(R.id.badge4))
            val isSubscribed = AdPurchaseStore.getInstance(applicationContext).isSubscribed()
            // Only as many slots as there are other works are filled. For example, two matches
            // fill im1 and im2, and im3 and im4 keep their layout visibility.
            arrayOf<SimpleDraweeView>(findViewById(R.id.im1), findViewById(R.id.im2), findViewById(R.id.im3), findViewById(R.id.im4))
                .take(4.coerceAtMost(list.size))
                .withIndex()
                .forEach { iv ->
                  val thumbUri = list[iv.index].thumbUri()
                  // A work is unlocked for subscribers or when its accessFlag is 0. Locked items
                  // show their badge and open the subscription screen on tap.
                  val isUnlocked = isSubscribed || list[iv.index].accessFlag == 0
                  iv.value.setOnClickListener {
                    if (isUnlocked) {
                      finishOnStop = true
                      AppUtil.logWorkName(list[iv.index].name)
                      ColorActivity.openWorkItem(this@ShareActivity, list[iv.index])
                    } else {
                      SubscribeActivity.launch(this@ShareActivity)
                    }
                  }
                  iv.value.visibility = View.VISIBLE
                  badges[iv.index].visibility = if (isUnlocked) View.GONE else View.VISIBLE
                  iv.value.setImageURI(Uri.parse(thumbUri))
                }
            // The observer removes itself after the first non-null list, so later database changes
            // do not reshuffle thumbnails the user already sees.
            liveData.removeObserver(this)
          }
        }
      })
    }
  }

  /**
   * Progress arrives from the worker thread in generateVideo, so it is posted to the UI thread.
   * For example, progress = 0.42 with max 100 sets 42.
   */
  private inner class VideoProgressListener(private val bar: ProgressBar, private val max: Int): CanvasLayer {

    override fun setProgress(progress: Float) {
      runOnUiThread {
        bar.setProgress((progress * max).toInt())
      }
    }

  }

  /**
   * Gives the video composer the same work data the preview uses. Streams open through the passed
   * application context, while drawables and strings come from the activity's resources. Each
   * getter opens a new stream per access.
   */
  private inner class NoPaintVideoSource(private val context: Context): ResourceProvider {
    override val outlineStream: InputStream get() {
      return AppUtil.openStream(work.artUri!!.toUri(), context)
    }

    override val isAutoFill: Boolean get() {
      return work.fixMinRadius
    }

    override val colorMap: Map<Int, Int> get() {
      return work.changeColors()
    }

    override val indexStream: InputStream get() {
      return AppUtil.toIndexStream(AppUtil.decodeStream(AppUtil.openStream(work.indexUri!!.toUri(), context)))
    }

    override val colorStream: InputStream? get() {
      val uri = work.colorUri
      return if (uri != null) AppUtil.openStream(uri.toUri(), context) else null
    }

    override val lookupStream: InputStream get() {
      return AppUtil.decodeStream(AppUtil.openStream(work.configUri!!.toUri(), context))
    }

    override val operateOrder: List<Int> get() {
      return work.operateOrder!!.split(",").map { "${it}00".toInt(16) }
    }

    /**
     * Sets how many watermark animation frames getFrame is asked for.
     */
    override val frameCount: Int = 75

    override fun getFrame(index: Int): Bitmap {
      // The index is padded to two digits in the drawable name, e.g. 7 gives "nopaint_watermark_07".
      // Frames 0 to 74 are requested per frameCount.
      val id = resources.getIdentifier(String.format("nopaint_watermark_%02d", index), "drawable", packageName)
      return BitmapFactory.decodeResource(resources, id)
    }

    /**
     * Rebuilt on every access. It mirrors the image watermark but uses the small drawable and 16px
     * text, and it returns null when watermark removal is enabled.
     */
    override val overlay: Bitmap? get() {
      val watermark = if (AppUtil.getDefaultPrefs(context).getBoolean(getString(R.string.key_remove_watermark), false)) {
        null
      } else {
        BitmapFactory.decodeResource(
                resources,
                R.drawable.share_img_watermark_small,
                BitmapFactory.Options().apply {
                  inMutable = true
                }
        )
      }
      if (watermark != null) {
        val customText = if (AdPurchaseStore.getInstance(context).isSubscribed()) {
          AppUtil.getPrefs(context)
            .getString(getString(R.string.key_custom_text), null)
        } else null
        if (customText != null) {
          watermark.eraseColor(Color.TRANSPARENT)
          val canvas = Canvas(watermark)
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = 16f
          }.also {
            val drawable = ContextCompat.getDrawable(context, R.drawable.bg_setting_custom_text)!!
            drawable.setBounds(0, 0, watermark.width, watermark.height)
            drawable.draw(canvas)
            canvas.drawText(customText, watermark.width / 2f, watermark.height / 1.6f, it)
          }
          canvas.setBitmap(null)
        }
      }
      return watermark
    }

  }

  /**
   * Shows a key-swallowing progress dialog and then writes the MP4 on a worker thread. The width
   * argument 640 and the two providers are passed to writeVideo.
   */
  fun generateVideo(socialMedia: SocialMedia) {
    val view = layoutInflater.inflate(R.layout.dialog_processing, null)
    val dialog = AlertDialog.Builder(this, R.style.Dialog).setView(view).create()
    dialog.setCanceledOnTouchOutside(false)
    dialog.setOnKeyListener(ProcessingKeyListener)
    val bar = view.findViewById<ProgressBar>(R.id.progress)
    dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    dialog.show()

    // The bar's max is read here on the UI thread. The listener scales float progress by it.
    val max = bar.max
    thread {
      try {
        val file = createTempShareFile(".mp4")
        FrameComposer.writeVideo(applicationContext, file, 640, NoPaintVideoSource(applicationContext), VideoProgressListener(bar, max))
        // The cache is filled only after a complete write, before dispatch on the UI thread.
        videoFile = file
        runOnUiThread { dispatchShare(socialMedia) }
      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show() }
      } finally {
        // Runs after both success and failure, with no check that the activity is still alive.
        runOnUiThread { dialog.dismiss() }
      }
    }
  }

  fun showPermissionRationale() {
    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), R.string.permission_reason, Snackbar.LENGTH_LONG)
        .setAction(android.R.string.ok, NoOpClickListener).show()
  }

  /**
   * The action opens this app's system details page, where the user can grant permissions by hand.
   */
  fun showSettingsSnackbar() {
    Snackbar.make(findViewById<ConstraintLayout>(R.id.root), R.string.permission_reason, Snackbar.LENGTH_LONG)
        .setAction(R.string.settings) {
          startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }.show()
  }

  /**
   * Proceeds with the request at once, without showing any explanation first.
   */
  fun showRationaleDialog(request: PermissionRequest) {
    request.proceed()
  }

  override fun onClick(view: View) {
    when (view.id) {
      R.id.home -> {
        MainActivity.setSharedFlag(true)
        startActivity(Intent(this, MainActivity::class.java))
      }
      R.id.share -> {
        // Puts a fixed hashtag text on the clipboard before the chooser opens, so the user can
        // paste it into the target app.
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("share", "#艺术数字填色书")
        clipboardManager.setPrimaryClip(clip)
        prepareAndShare(SocialMedia.COMMON)
      }
      R.id.gallery -> {
        prepareAndShare(SocialMedia.GALLERY)
      }
      R.id.more -> {
        // Category keys with a dash map to display names, e.g. "Kids-Time" becomes "Kids Time".
        // Other keys pass unchanged, and an empty or null category opens the unfiltered screen.
        finishOnStop = true
        val category = work.category
        if (category == null || category.isEmpty()) {
          MoreActivity.start(this)
        } else {
          val map = mapOf(
              "Holiday-Seasons" to "Holiday & Seasons",
              "Flower-Plant" to "Flower & Plant",
              "Kids-Time" to "Kids Time"
          )
          val categoryName = map[work.category!!] ?: work.category!!
          MoreActivity.start(this, categoryName)
        }
      }
      else -> super.onClick(view)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_share)
    // The lookup runs synchronously on the main thread and uses 0 when the extra is missing.
    work = AppDatabase.getInstance(this).workDao().findById(intent.getLongExtra("EXTRA_ID", 0))
    if (intent.getBooleanExtra("EXTRA_REFRESH", false)) {
      Fresco.getImagePipeline().evictFromCache(work.uri())
    }
    findViewById<TextView>(R.id.headline).setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale2))
    // Works without an operate order show their stored image through the drawee view. The loader
    // is hidden at once, and the recommendations stay unloaded.
    if (work.operateOrder.isNullOrBlank()) {
      findViewById<SimpleDraweeView>(R.id.im).setImageURI(work.uri())
      findViewById<LoadingView>(R.id.loading).visibility = View.GONE
    } else {
      // Low-memory devices cap the size at min(720, width/2). Others use 640 for screens up to
      // 1024 wide and 1440 above that. The final size is min(0.8 × width, cap), made even, e.g. a
      // 1002-pixel low-memory screen gives 501, which becomes 502.
      val maxSize = if (AppUtil.isLowMemory(this)) {
        720.coerceAtMost(resources.displayMetrics.widthPixels / 2)
      } else {
        if (resources.displayMetrics.widthPixels <= 1024) 640 else 1440
      }
      var size = Math.min(resources.displayMetrics.widthPixels * 0.8, maxSize.toDouble()).toInt()
      if (size % 2 != 0) {
        size = size +  1
      }
      ViewCompat.setBackground(findViewById(R.id.im), ColoringDrawable(this, object : ProviderBase {
        override val outlineStream: InputStream get() {
          return AppUtil.openStream(work.artUri!!.toUri(), this@ShareActivity)
        }

        override val isAutoFill: Boolean get() {
          return work.fixMinRadius
        }

        override val colorMap: Map<Int, Int> get() {
          return work.changeColors()
        }

        override val indexStream: InputStream get() {
          return AppUtil.toIndexStream(AppUtil.decodeStream(AppUtil.openStream(work.indexUri!!.toUri(), this@ShareActivity)))
        }

        override val colorStream: InputStream? get() {
          val uri = work.colorUri
          return if (uri != null) AppUtil.openStream(uri.toUri(), this@ShareActivity) else null
        }

        override val lookupStream: InputStream get() {
          return AppUtil.decodeStream(AppUtil.openStream(work.configUri!!.toUri(), this@ShareActivity))
        }

        override val operateOrder: List<Int> get() {
          return work.operateOrder!!.split(",").map { "${it}00".toInt(16) }
        }

        override val maxSize: Int get() {
          return size
        }
      }, {
        runOnUiThread {
          findViewById<LoadingView>(R.id.loading).visibility = View.GONE
          loadRecommendations()
        }
      }))
    }
  }

  override fun onDestroy() {
    // Any running preview animation is stopped, and both cached share files are deleted so temp
    // files do not pile up.
    val view = findViewById<SimpleDraweeView>(R.id.im)
    if (view.background is Animatable) {
      (view.background as Animatable).stop()
    }
    imageFile?.delete()
    videoFile?.delete()
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwards results to the permission dispatcher helper, which routes them to the callbacks
    // above.
    handlePermissionsResult(this, requestCode, grantResults)
  }

  override fun onStop() {
    super.onStop()
    // Closes the screen only after navigating to another work or the More screen.
    if (finishOnStop) finish()
  }

}
