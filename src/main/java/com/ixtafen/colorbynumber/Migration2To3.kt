/*
 * Room migration that adds an unlockFlags integer column to Work, non-null and set to 0 on
 * existing rows.
 */
package com.ixtafen.colorbynumber

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration2To3(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Work ADD COLUMN unlockFlags INTEGER NOT NULL default 0")
    }
}
