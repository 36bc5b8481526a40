/*
 * Room row for one client lot, keyed by a normalized site and lot string so writes for the same
 * lot replace a single row.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One client (lot), keyed by site|lot.
 */
@Entity(tableName = "clients")
data class Client(
    @PrimaryKey val lotKey: String,
    val lot: String,
    val lot2025: String = "",
    val location: String,               // site
    val name: String,
    val amount: Double,
    val dueDay: Int,
    val rfDate: String = "",
    val phone: String = "",
    val active: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Trims and uppercases both parts, so (" north ", "b-1") and ("NORTH", "B-1") both give
         * "NORTH|B-1".
         */
        fun makeKey(site: String, lot: String): String =
            "${site.trim().uppercase()}|${lot.trim().uppercase()}"
    }
}
