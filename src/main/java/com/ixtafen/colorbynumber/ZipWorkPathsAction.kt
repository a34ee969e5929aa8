/*
 * Points the work's config, art and index URIs at name-based entries in a zip, then stamps
 * updatedAt and saves the work through the database's work DAO.
 */
package com.ixtafen.colorbynumber

import android.os.Build
import com.ixtafen.colorbynumber.data.AppDatabase

internal class ZipWorkPathsAction(
    private val name: String,
    private val loader: WorkPictureLoader
) : () -> Unit {

    override fun invoke() {
        loader.work.configUri = "zip:/${name}.csv"
        loader.work.artUri = "zip:/${name}.svg"
        loader.work.indexUri = "zip:/${name}.webp"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            loader.work.configUri!!.toUri().openStream(loader.context).decryptStream().use { inputStream ->
                val split = inputStream.bufferedReader().readLine().split(",")
                // From KitKat on, an eighth CSV field equal to "texture" on the config's first
                // line adds a separate color image.
                if (split.size > 7 && "texture" == split[7]) {
                    loader.work.colorUri = "zip:/$name-color.webp"
                }
            }
        }
        loader.work.updatedAt = System.currentTimeMillis()
        AppDatabase.getInstance(loader.context).workDao().update(loader.work)
    }
}
