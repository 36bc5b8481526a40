/*
 * Maps Recurrence to its constant name and back for Room.
 */
package ph.pelrerix.smstxt.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun fromRec(r: Recurrence): String = r.name
    @TypeConverter fun toRec(s: String): Recurrence = Recurrence.valueOf(s)
}
