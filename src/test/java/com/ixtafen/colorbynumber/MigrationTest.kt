/*
 * Writes a version-1 database file by hand, then lets AppDatabase open it so the migrations up to
 * version 5 run. The test checks that the old values survive and that the added columns get their
 * defaults. The singletons are reset before and after, so getInstance opens the hand-made file
 * instead of reusing an instance from an earlier test, and no instance stays open afterwards.
 */
package com.ixtafen.colorbynumber

import com.ixtafen.colorbynumber.DataTestSupport.theme
import com.ixtafen.colorbynumber.DataTestSupport.work
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.newWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val context get() = Host.context

    @Before
    fun setUp() = DataTestSupport.freshSingletons()

    @After
    fun tearDown() = DataTestSupport.freshSingletons()

    @Test
    fun version1DatabaseOpensAtVersion5KeepingItsRows() {
        // work() starts from liked 0 and the pairs are added after it; Map plus keeps the later
        // value, so the row is stored with liked 1.
        DataTestSupport.createVersion1(context, listOf(theme("ocean", 1500000000000L, "asset://themes/ocean")),
            listOf(work("fish", "theme" to "ocean", "liked" to 1, "accessFlag" to 2, "snapshotPath" to "/works/fish.png")))

        val db = AppDatabase.getInstance(context)
        db.workDao().findByName("fish")!!.run {
            assertEquals("ocean", theme)
            // The INTEGER 1 stored by version 1 reads back as true.
            assertTrue(liked)
            assertEquals(2, accessFlag)
            assertEquals("/works/fish.png", snapshotPath)
            // The columns 1→5 add: no key, no unlock flags, no colour file, radius fix on.
            assertNull(themeOrCategoryKey)
            assertEquals(0, unlockFlags)
            assertNull(colorUri)
            assertTrue(fixMinRadius)
        }
        db.themeDao().getAll().single().run {
            assertEquals("ocean", name)
            assertEquals("", keyName)
            assertNull(bgColor)
        }
        // Read from SQLite itself, not from Room, so the file really is at version 5.
        assertEquals(5, db.openHelper.readableDatabase.version)
        // New rows go in under the current schema.
        db.workDao().insert(newWork().apply { name = "bird" })
        // Counts the migrated fish and the new bird.
        assertEquals(2, db.workDao().getAll().size)
    }
}
