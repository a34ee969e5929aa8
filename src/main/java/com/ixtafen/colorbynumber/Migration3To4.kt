/*
 * Room migration that adds a nullable bgColor text column to Theme, so existing rows get null.
 */
package com.ixtafen.colorbynumber

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Theme ADD COLUMN bgColor TEXT")
    }
}
