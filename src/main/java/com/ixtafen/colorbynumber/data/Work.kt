package com.ixtafen.colorbynumber.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One picture, from the catalog or a copy in my works. The constructor order is the one newWork()
 * passes positionally. themeOrCategoryKey, unlockFlags, colorUri and fixMinRadius are the columns
 * that migrations 1 to 5 add; their nullability matches the ALTER TABLE statements.
 */
@Entity
data class Work(
    @PrimaryKey(autoGenerate = true) var id: Long?,
    var name: String,
    var theme: String?,
    var themeOrCategoryKey: String?,
    var category: String?,
    var thumbUri: String?,
    var artUri: String?,
    var indexUri: String?,
    var colorUri: String?,
    var configUri: String?,
    var snapshotPath: String?,
    var paintPath: String?,
    var operateOrder: String?,
    var doneColors: String?,
    var changeColors: String?,
    var liked: Boolean,
    var showInMyWorkOnly: Boolean,
    var fixMinRadius: Boolean,
    var accessFlag: Int,
    var unlockFlags: Int,
    var createdAt: Long,
    var updatedAt: Long,
    var onlineUpdatedAt: Long
)
