/*
 * Room migration that adds two Work columns: colorUri, nullable text, and fixMinRadius, a non-null
 * integer that existing rows get as 1.
 */
package com.ixtafen.colorbynumber

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration4To5(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Work ADD COLUMN colorUri TEXT")
        database.execSQL("ALTER TABLE Work ADD COLUMN fixMinRadius INTEGER NOT NULL default 1")
    }
}
