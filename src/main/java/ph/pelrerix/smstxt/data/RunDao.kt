/*
 * Room access for batch runs and their SMS logs: inserting a run yields its id, logs are read by
 * that runId, and the run row is rewritten as counts or status change.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RunDao {
    /**
     * Newest runs come first.
     */
    @Query("SELECT * FROM batch_runs ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<BatchRun>>

    /**
     * Returns null when no run has that id.
     */
    @Query("SELECT * FROM batch_runs WHERE id = :id")
    suspend fun get(id: Long): BatchRun?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(r: BatchRun): Long

    /**
     * Matches on id, so the row must carry the id that insert returned.
     */
    @Update
    suspend fun update(r: BatchRun)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(l: SmsLog): Long

    /**
     * Same rows as observeLogs, read once instead of as a stream.
     */
    @Query("SELECT * FROM sms_logs WHERE runId = :runId ORDER BY id ASC")
    suspend fun logs(runId: Long): List<SmsLog>

    @Query("SELECT * FROM sms_logs WHERE runId = :runId ORDER BY id ASC")
    fun observeLogs(runId: Long): Flow<List<SmsLog>>

    /** Marks runs still RUNNING as interrupted. */
    @Query("UPDATE batch_runs SET status = 'INTERRUPTED', finishedAt = :now WHERE status = 'RUNNING'")
    suspend fun markInterrupted(now: Long = System.currentTimeMillis())
}
