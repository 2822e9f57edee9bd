/*
 * Keeps one process-wide Room database, stored as recents-database, which holds the RecentContact
 * table and hands out its DAO.
 */
package co.dornezo.letsconnect.utils

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import co.dornezo.letsconnect.models.RecentContact
import co.dornezo.letsconnect.models.RecentContactDao

@Database(entities = arrayOf(RecentContact::class), version = 1)
abstract class RecentsDatabase : RoomDatabase() {
    abstract fun recentContactDao(): RecentContactDao

    companion object {
        @Volatile
        private var INSTANCE: RecentsDatabase? = null

        fun getDatabase(context: Context): RecentsDatabase {
            // When INSTANCE is already set, this elvis result is discarded and control falls
            // through to the final return; otherwise the block builds, caches and returns a new
            // database.
            INSTANCE ?: synchronized(this) {
                // Building from the application context keeps the cached database from holding a
                // shorter-lived context.
                val instance =
                    Room.databaseBuilder(
                        context.applicationContext,
                        RecentsDatabase::class.java,
                        "recents-database"
                    ).build()
                INSTANCE = instance
                return instance
            }
            return INSTANCE!!

        }
    }
}
