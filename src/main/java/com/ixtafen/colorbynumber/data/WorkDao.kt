/*
 * Declares the Room queries over the Work table. List, single-row and count results run
 * synchronously on the caller's thread, while LiveData results are observed and re-emit when the
 * table changes.
 */
package com.ixtafen.colorbynumber.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface WorkDao {
    /**
     * REPLACE makes an insert whose primary key already exists overwrite that row; the returned
     * Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(work: Work):Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(works: List<Work>)

    @Delete
    fun delete(work: Work)

    @Update
    fun update(work: Work)

    @Update
    fun updateAll(works: List<Work>)

    @Query("SELECT * from Work")
    fun getAll(): List<Work>

    @Query("SELECT * from Work where thumbUri LIKE \"asset%\"")
    fun getAllLocal(): List<Work>

    /**
     * showInMyWorkOnly = 0 hides rows such as those made by clone(), which set it true; getNew is
     * this list capped at 8.
     */
    @Query("SELECT * from Work where showInMyWorkOnly = 0 and category IS NOT NULL ORDER BY createdAt DESC")
    fun getAllNew(): LiveData<List<Work>>

    @Query("SELECT * from Work where showInMyWorkOnly = 0 and category IS NOT NULL ORDER BY createdAt DESC limit 8")
    fun getNew(): LiveData<List<Work>>

    @Query("SELECT * from Work where category = 'Featured' ORDER BY createdAt DESC limit 1")
    fun getLatestFeature(): LiveData<Work?>

    @Query("SELECT * from Work where liked = 1 ORDER BY updatedAt DESC")
    fun getLikedWorks(): LiveData<List<Work>>

    @Query("SELECT * from Work where snapshotPath IS NOT NULL ORDER BY updatedAt DESC")
    fun getMyWorks(): LiveData<List<Work>>

    @Query("SELECT * from Work where name = :name")
    fun findByNameNoLimit(name: String): List<Work>

    /**
     * Several rows can share a name because clones copy it, so only the most recently updated one
     * is returned; findByNameNoLimit returns all.
     */
    @Query("SELECT * from Work where name = :name ORDER BY updatedAt DESC limit 1")
    fun findByName(name: String): Work?

    @Query("SELECT COUNT(name) from Work where name = :name")
    fun countOf(name: String): Long

    @Query("SELECT * from Work where id = :id limit 1")
    fun findById(id: Long): Work

    /**
     * The prefix is matched with LIKE, so callers supply any % wildcard.
     */
    @Query("SELECT * from Work where name like :namePrefix and accessFlag = 1 limit 1")
    fun getTodayFree(namePrefix: String): Work?

    @Query("SELECT * from Work ORDER BY onlineUpdatedAt DESC limit 1")
    fun getNewest(): Work?

    @Query("SELECT * from Work where themeOrCategoryKey = :key and showInMyWorkOnly = 0 ORDER BY createdAt DESC")
    fun findByKey(key: String): LiveData<List<Work>>
}
