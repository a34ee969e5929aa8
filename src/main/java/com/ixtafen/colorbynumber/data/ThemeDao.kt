package com.ixtafen.colorbynumber.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ThemeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(themes: List<Theme>)

    @Update
    fun updateAll(themes: List<Theme>)

    @Delete
    fun deleteAll(themes: List<Theme>)

    @Query("SELECT * from Theme")
    fun getAll(): List<Theme>

    /**
     * Themes whose thumbUri still points into the bundled assets.
     */
    @Query("SELECT * from Theme where thumbUri LIKE 'asset%'")
    fun getAllLocal(): List<Theme>

    @Query("SELECT * from Theme where id = :id limit 1")
    fun findById(id: Long): Theme

    /**
     * Categories, oldest first, as a mutable list (HomeFragment removes "Featured" from it).
     */
    @Query("SELECT * from Theme where isCategory = 1 ORDER BY createdAt ASC")
    fun getCategory(): MutableList<Theme>

    /**
     * Themes (not categories), newest first.
     */
    @Query("SELECT * from Theme where isCategory = 0 ORDER BY createdAt DESC limit :limit")
    fun getThemes(limit: Int = Int.MAX_VALUE): List<Theme>

    @Query("SELECT * from Theme where isCategory = 0 ORDER BY createdAt DESC limit 1")
    fun getLatestTheme(): Theme?

    @Query("SELECT COUNT(id) from Theme where name = :name")
    fun getCountByName(name: String): Int

    @Query("SELECT COUNT(id) from Theme where keyName = :key")
    fun getCountByKey(key: String): Int
}
