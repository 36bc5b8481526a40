package ph.pelrerix.smstxt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One logged SMS send. */
@Entity(tableName = "sms_logs")
data class SmsLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val runId: Long,
    val lot: String,
    val phone: String,
    val name: String,
    val location: String,
    val amount: Double,
    val dueDay: Int,
    val message: String,
    val status: String,
    val error: String? = null,
    val at: Long = System.currentTimeMillis(),
)
