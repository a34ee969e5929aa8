/*
 * Runnable for AppDatabase.runInTransaction that deletes deletedThemes, then updates themes and
 * works, each through the DAOs of the database it was given.
 */
package com.ixtafen.colorbynumber

import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme
import com.ixtafen.colorbynumber.data.Work

class ThemeMigrationTask(
    private val database: AppDatabase,
    private val deletedThemes: List<Theme>,
    private val themes: List<Theme>,
    private val works: List<Work>
): Runnable {
    override fun run() {
        database.themeDao().deleteAll(deletedThemes)
        database.themeDao().updateAll(themes)
        database.workDao().updateAll(works)
    }
}
