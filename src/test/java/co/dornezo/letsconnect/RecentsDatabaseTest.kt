/*
 * Checks RecentsDatabase directly: getDatabase returns the same instance until AppTest closes it
 * after each test, loadAllByEmail returns every row with that email, and inserting a row with an
 * existing uid replaces it in place.
 */
package co.dornezo.letsconnect

import co.dornezo.letsconnect.models.RecentContact
import co.dornezo.letsconnect.utils.RecentsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentsDatabaseTest : AppTest() {
    @Test
    fun loadsByEmailAndReplacesTheSameUid() {
        val db = RecentsDatabase.getDatabase(app)
        assertSame(db, RecentsDatabase.getDatabase(app))
        val dao = db.recentContactDao()
        background {
            dao.insertAll(RecentContact(null, "Ada", "ada@example.com", null),
                RecentContact(null, "Charles", "charles@example.com", "1"),
                RecentContact(null, "Ada L", "ada@example.com", "2"))
            // Rows with a null uid get new ids, so both rows for the same email are kept, in
            // insertion order.
            assertEquals(listOf("Ada", "Ada L"), dao.loadAllByEmail("ada@example.com").map { it.name })
            val charles = dao.loadAllByEmail("charles@example.com").single()
            // copy keeps the uid given by Room, so insertAll replaces Charles in his place instead
            // of adding a row.
            dao.insertAll(charles.copy(name = "Charles Babbage"))
            assertEquals(listOf("Ada", "Charles Babbage", "Ada L"), dao.getAll().map { it.name })
        }
    }
}
