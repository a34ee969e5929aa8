package com.ixtafen.colorbynumber.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixtafen.colorbynumber.Migration1To2
import com.ixtafen.colorbynumber.Migration2To3
import com.ixtafen.colorbynumber.Migration3To4
import com.ixtafen.colorbynumber.Migration4To5

@Database(entities = [Work::class, Theme::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun workDao(): WorkDao
    abstract fun themeDao(): ThemeDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database "db" per process, built on the application context. The screens query it
         * on the main thread, so main-thread queries are allowed.
         */
        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "db")
                    .addMigrations(Migration1To2(1, 2), Migration2To3(2, 3), Migration3To4(3, 4), Migration4To5(4, 5))
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
