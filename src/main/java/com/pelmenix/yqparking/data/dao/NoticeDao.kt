/*
 * Room access to the notice table: an observable newest-first list, plus insert and delete for one
 * or more notices at a time.
 */
package com.pelmenix.yqparking.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelmenix.yqparking.data.bean.Notice

@Dao
interface NoticeDao {

    /**
     * The LiveData emits a fresh list whenever the table changes.
     */
    @Query("select * from notice order by timeMillions desc")
    fun queryNotice(): LiveData<List<Notice>>

    /**
     * A notice whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNotice(vararg notice: Notice)

    @Delete
    fun delete(vararg notice: Notice)

}
