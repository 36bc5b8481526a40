/*
 * Room queries over clients: reactive and one-shot reads, upserts keyed by lotKey, phone updates
 * by name, soft deactivation and hard deletes.
 */
package ph.pelrerix.smstxt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    /**
     * active DESC puts active rows (stored as 1) before inactive ones (0), then orders names
     * ignoring ASCII case; all() returns the same order once.
     */
    @Query("SELECT * FROM clients ORDER BY active DESC, name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<Client>>

    @Query("SELECT * FROM clients ORDER BY active DESC, name COLLATE NOCASE ASC")
    suspend fun all(): List<Client>

    @Query("SELECT * FROM clients WHERE active = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeActive(): Flow<List<Client>>

    @Query("SELECT * FROM clients WHERE active = 1")
    suspend fun active(): List<Client>

    /**
     * REPLACE removes any row with the same lotKey and inserts the given object, so every column
     * comes from it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(clients: List<Client>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(client: Client)

    /**
     * Updates every row whose name matches ignoring ASCII case, so a client with several lots gets
     * the phone on all of them.
     */
    @Query("UPDATE clients SET phone = :phone, updatedAt = :now WHERE name = :name COLLATE NOCASE")
    suspend fun updatePhoneForClientName(name: String, phone: String, now: Long = System.currentTimeMillis())

    /**
     * Rows stay stored but drop out of observeActive and active, unlike delete.
     */
    @Query("UPDATE clients SET active = 0, updatedAt = :now WHERE lotKey IN (:lotKeys)")
    suspend fun deactivate(lotKeys: List<String>, now: Long = System.currentTimeMillis())

    @Query("DELETE FROM clients WHERE lotKey = :lotKey")
    suspend fun delete(lotKey: String)

    @Query("DELETE FROM clients")
    suspend fun deleteAll()
}
