package com.ixtafen.colorbynumber.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A theme (isCategory false, with its large and thumbnail images) or a catalog category
 * (isCategory true, empty image URLs). keyName is what works store as themeOrCategoryKey.
 * keyName (NOT NULL) and bgColor are the columns that migrations 1 to 5 add.
 */
@Entity
data class Theme(
    @PrimaryKey(autoGenerate = true) var id: Long?,
    var name: String,
    var keyName: String,
    var isCategory: Boolean,
    var themeUri: String,
    var thumbUri: String,
    var bgColor: String?,
    var createdAt: Long,
    var updatedAt: Long
)
