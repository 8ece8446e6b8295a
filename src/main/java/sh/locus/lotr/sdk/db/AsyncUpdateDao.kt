/*
 * Room DAO over the AsyncUpdate table: writers insert rows, the sync side reads batches or file
 * uploads and deletes what it has sent, and the counts report what is still pending.
 */
package sh.locus.lotr.sdk.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AsyncUpdateDao {
    /**
     * With REPLACE, a row whose id already exists overwrites the stored one, while an id of 0 lets
     * Room generate a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(updates: List<AsyncUpdate>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(update: AsyncUpdate)

    @Delete
    fun deleteAll(updates: List<AsyncUpdate>)

    @Query("SELECT COUNT(1) from AsyncUpdate")
    fun countAll(): Int

    @Query("SELECT COUNT(1) from AsyncUpdate WHERE entityId = :entityId")
    fun countByEntityId(entityId: String): Int

    @Query("SELECT COUNT(1) from AsyncUpdate WHERE type = 4")
    fun countFileUploads(): Int

    @Query("SELECT * from AsyncUpdate WHERE type = 4")
    fun getFileUploads(): List<AsyncUpdate>

    /**
     * Returns the oldest rows first, at most 100 per batch. Type 4 rows are left out here and are
     * read only through getFileUploads.
     */
    @Query("SELECT * from AsyncUpdate WHERE type NOT IN (4) ORDER BY createdOn LIMIT 100")
    fun getNextBatch(): List<AsyncUpdate>

    @Query("DELETE FROM AsyncUpdate")
    fun clearAll()

    companion object keys {
        // Builds the entityId value that countByEntityId matches, e.g. client c1 and task t9 give
        // c1/t9.
        fun compositeKey(clientId: String, taskId: String): String {
            return "$clientId/$taskId"
        }
    }
}
