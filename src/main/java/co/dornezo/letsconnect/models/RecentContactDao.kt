/*
 * Room queries over RecentContact rows: read every row, filter by exact email, and bulk insert.
 */
package co.dornezo.letsconnect.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecentContactDao {
    @Query("SELECT * FROM RecentContact")
    fun getAll(): List<RecentContact>

    @Query("SELECT * FROM RecentContact WHERE email = :email")
    fun loadAllByEmail(email: String): List<RecentContact>

    /**
     * A null uid gets a generated key, while an existing uid overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg contacts: RecentContact)
}
