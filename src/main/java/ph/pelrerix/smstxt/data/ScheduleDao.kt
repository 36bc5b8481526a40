/*
 * Room access to the schedules table: observeAll streams every row as a Flow that emits again when
 * the table changes, and the suspend methods insert, update, delete and read rows.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    /**
     * SQLite sorts a null nextRunAt before any time, so unscheduled rows lead within each enabled
     * group.
     */
    @Query("SELECT * FROM schedules ORDER BY enabled DESC, nextRunAt ASC")
    fun observeAll(): Flow<List<Schedule>>

    /**
     * Returns the new row id generated for an id of 0.
     */
    @Insert
    suspend fun insert(s: Schedule): Long

    @Update
    suspend fun update(s: Schedule)

    @Delete
    suspend fun delete(s: Schedule)

    @Query("SELECT * FROM schedules")
    suspend fun all(): List<Schedule>

    @Query("SELECT * FROM schedules WHERE id = :id")
    suspend fun get(id: Long): Schedule?
}
