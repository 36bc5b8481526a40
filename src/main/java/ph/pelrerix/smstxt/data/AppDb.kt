/*
 * Room database over the clients, schedules, batch_runs and sms_logs tables; RunDao serves both
 * run and log tables.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [Client::class, Schedule::class, BatchRun::class, SmsLog::class],
    version = 1,
    exportSchema = true
)
/**
 * Lets entity fields of type Recurrence be stored as text.
 */
@TypeConverters(Converters::class)
abstract class AppDb : RoomDatabase() {
    abstract fun clients(): ClientDao
    abstract fun schedules(): ScheduleDao
    abstract fun runs(): RunDao
}
