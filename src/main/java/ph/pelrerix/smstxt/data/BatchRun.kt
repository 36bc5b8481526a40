/*
 * Room row for one batch send, holding its timing, message counts and status strings.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "batch_runs")
data class BatchRun(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scheduleId: Long?,
    val title: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val total: Int = 0,
    val sent: Int = 0,
    val failed: Int = 0,
    val status: String = "RUNNING",
    val emailStatus: String = "PENDING"
)
