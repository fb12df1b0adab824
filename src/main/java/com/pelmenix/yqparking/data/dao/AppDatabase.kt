/*
 * Builds one process-wide Room database that holds only the Notice table, and hands out its
 * NoticeDao through the companion object.
 */
package com.pelmenix.yqparking.data.dao

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelmenix.core.utils.getContext
import com.pelmenix.yqparking.data.bean.Notice

@Database(entities = [Notice::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    companion object {
        /**
         * Built when the companion is first used, so getContext must already work by then; queries
         * may run on the main thread, and a version change without a migration drops and recreates
         * the tables.
         */
        private val INSTANCE: AppDatabase = Room.databaseBuilder(
            getContext(),
            AppDatabase::class.java, "scaffold.db"
        ).allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()


        fun getNoticeDao(): NoticeDao {
            return INSTANCE.getNoticeDao()
        }
    }

    abstract fun getNoticeDao(): NoticeDao

}
