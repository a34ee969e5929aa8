/*
 * Robolectric checks of AppUtil's helpers. openStream is fed each address form it reads: a zip
 * entry, a file URI, a bare path, an asset and http from the local server. toImageUri is checked
 * for how it maps image paths, and localize for how it picks a translation by the JVM's default
 * locale.
 */
package com.ixtafen.colorbynumber

import android.net.Uri
import com.ixtafen.colorbynumber.data.workDataDir
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The helper rules the screens rest on: address forms and the language file. */
@RunWith(RobolectricTestRunner::class)
class AppUtilTest {

    private val context get() = Host.context

    @Test
    fun openStreamReadsEachAddressForm() {
        // Reads the whole stream as text, and use closes it even if the read throws.
        fun read(uri: String) = AppUtil.openStream(Uri.parse(uri), context).use { String(it.readBytes()) }
        // Both entries start with the stem abc, the name of the zip file in workDataDir, and the
        // zip:/ addresses below reach them through that stem.
        ZipOutputStream(FileOutputStream(File(workDataDir(context), "abc"))).use { zip ->
            zip.putNextEntry(ZipEntry("abc.csv")); zip.write("config".toByteArray())
            zip.putNextEntry(ZipEntry("abc-color.webp")); zip.write("colour".toByteArray())
        }
        assertEquals("config", read("zip:/abc.csv"))
        assertEquals("colour", read("zip:/abc-color.webp"))
        try {
            // An entry absent from the zip has to throw FileNotFoundException; any returned text
            // fails the test.
            read("zip:/abc.svg"); fail("a missing zip entry")
        } catch (e: FileNotFoundException) {
        }
        val file = File(context.filesDir, "plain.txt").apply { writeText("file") }
        assertEquals("file", read(Uri.fromFile(file).toString()))
        // A file URI and a bare absolute path both resolve to the same file.
        assertEquals("file", read(file.path))
        assertEquals(context.assets.open("data/name").use { String(it.readBytes()) }, read("asset:///data/name"))
        Host.startServers()
        // The property is a base address that file names are appended to. Only the first two bytes
        // are compared, the PK signature that opens a zip.
        assertEquals("PK", read(System.getProperty(com.ixtafen.server.ContentServer.PROPERTY)!! + "online.json.zip").take(2))
        // Image addresses: a bare path is an asset, a full one is kept, none is none.
        assertEquals("asset:///data/a.webp", "/data/a.webp".toImageUri().toString())
        assertEquals("https://h/a.webp", "https://h/a.webp".toImageUri().toString())
        // Empty input gives null rather than an asset URI.
        assertNull("".toImageUri())
    }

    @Test
    fun localizeUsesTheLanguageFileThenTheName() {
        // Outer keys are source names, and inner keys are a language or language_COUNTRY.
        AppUtil.setLangJson(JSONObject("""{"Garden": {"fr": "Jardin", "pt_BR": "Jardim"}}"""))
        // The default locale is JVM-wide, so the finally block restores it for later tests.
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRANCE)
            // Locale.FRANCE is fr_FR, which has no key of its own, so the lookup falls back to fr
            // and returns Jardin.
            assertEquals("Jardin", "Garden".localize())
            // A name that is missing from the file comes back unchanged.
            assertEquals("Animals", "Animals".localize())
            Locale.setDefault(Locale("pt", "BR"))
            // For pt_BR the full language_COUNTRY key matches.
            assertEquals("Jardim", AppUtil.localize("Garden"))
            Locale.setDefault(Locale.GERMANY)
            // German has no entry, so the name itself is returned.
            assertEquals("Garden", AppUtil.localize("Garden"))
            assertEquals("", AppUtil.localize(null))
        } finally {
            Locale.setDefault(before)
        }
    }
}
