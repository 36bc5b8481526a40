package ph.pelrerix.smstxt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One reminder SCHEDULE: which message goes out, and how it repeats. */
@Entity(tableName = "schedules")
data class Schedule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val template: String,
    val anchorAt: Long,
    val recurrence: Recurrence,
    val nextRunAt: Long?,
    val enabled: Boolean = true,
    val targetDueDay: Int = 0,
    val daysBeforeDue: Int = 0,
    val locationFilter: String = "",
    val lastRunAt: Long? = null
)
