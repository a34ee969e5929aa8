/*
 * Room migration that adds a nullable themeOrCategoryKey text column to Work and a non-null
 * keyName text column to Theme, with a default so existing rows stay valid.
 */
package com.ixtafen.colorbynumber

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Work ADD COLUMN themeOrCategoryKey TEXT")
        database.execSQL("ALTER TABLE Theme ADD COLUMN keyName TEXT NOT NULL default \"\"")
    }
}
