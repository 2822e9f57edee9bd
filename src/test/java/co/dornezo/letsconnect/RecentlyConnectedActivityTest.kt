/*
 * Fills the Room table of recent contacts, then opens RecentlyConnectedActivity with the intent
 * from a signed-in main screen and checks the rows that RecentsAdapter binds: their order, the
 * initials, the hidden phone views and the intents that each row's actions start. rows() lays out
 * the list at a fixed size so its children can be inspected.
 */
package co.dornezo.letsconnect

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.dornezo.letsconnect.activities.RecentlyConnectedActivity
import co.dornezo.letsconnect.adapters.RecentsAdapter
import co.dornezo.letsconnect.models.RecentContact
import co.dornezo.letsconnect.utils.RecentsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentlyConnectedActivityTest : AppTest() {
    /**
     * The contacts are inserted off the main thread before the activity is built, so its load sees
     * them; waitFor waits because the adapter is set only once that load is done.
     */
    private fun open(vararg contacts: RecentContact): RecentlyConnectedActivity {
        val intent = signInThrough(R.id.mainRecentlyConnectedButtonLayout)
        background { RecentsDatabase.getDatabase(app).recentContactDao().insertAll(*contacts) }
        val activity = Robolectric.buildActivity(RecentlyConnectedActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<RecyclerView>(R.id.recentlyConnectedRecyclerView).adapter != null }
        return activity
    }

    private fun RecentlyConnectedActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recentlyConnectedRecyclerView)
        // Measuring and laying out the RecyclerView at 1080x1920 lets it create the row views that
        // are read below.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsContactsNewestFirst() {
        val activity = open(
            RecentContact(null, "  Ada Lovelace", "ada@example.com", "5550100"),
            RecentContact(null, "Charles  Babbage", "charles@example.com", null),
            RecentContact(null, "Mary", "mary@example.com", ""))
        val rows = activity.rows()
        // The contacts were inserted as Ada, Charles, Mary and are shown in reverse. The initials
        // skip extra spaces: "  Ada Lovelace" gives AL and "Charles  Babbage" gives CB.
        assertEquals(listOf("Mary", "Charles  Babbage", "  Ada Lovelace"), rows.map { it.text(R.id.recentNameTextView) })
        assertEquals(listOf("M", "CB", "AL"), rows.map { it.text(R.id.recentUserIconTextView) })
        // rows[2] is the first contact inserted, the one that has a phone.
        assertEquals("5550100", rows[2].text(R.id.recentPhoneTextView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recentlyConnectedEmptyContainer).visibility)
    }

    @Test
    fun emptyListShowsTheEmptyContainer() {
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recentlyConnectedEmptyContainer).visibility)
    }

    @Test
    fun contactActionsStartTheirIntents() {
        val activity = open(RecentContact(null, "Charles Babbage", "charles@example.com", "5550100"))
        val row = activity.rows().single()
        // Each action is clicked in turn and its started intent taken: 0 adds the contact, 1
        // writes an email, 2 dials, 3 opens WhatsApp.
        val started = listOf(R.id.recentAddContactLayout, R.id.recentSendEmailLayout, R.id.recentCallLayout,
                R.id.recentWhatsappLayout).map {
            row.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(ContactsContract.Intents.Insert.ACTION, started[0].action)
        assertEquals("Charles Babbage", started[0].getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("charles@example.com", started[0].getStringExtra(ContactsContract.Intents.Insert.EMAIL))
        assertEquals("5550100", started[0].getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertEquals(Intent.ACTION_SENDTO, started[1].action)
        assertEquals("mailto:charles@example.com", started[1].data.toString())
        assertEquals(Intent.ACTION_DIAL, started[2].action)
        assertEquals("tel:5550100", started[2].data.toString())
        assertEquals(Intent.ACTION_VIEW, started[3].action)
        assertEquals("api.whatsapp.com", started[3].data!!.host)
        // The digits 91 are put before the stored phone "5550100".
        assertEquals("915550100", started[3].data!!.getQueryParameter("phone"))
        // The message greets the contact by the first name and signs with the signed-in account's
        // given name.
        assertTrue(started[3].data!!.getQueryParameter("text")!!.startsWith("Hey Charles, how are you? \nThis is Ada,"))
    }

    @Test
    fun rowWithoutPhoneHidesPhoneCallAndWhatsappUntilReusedForOneWithPhone() {
        // Charles, inserted last, is row 0, and his phone is one space, which counts as no phone.
        val activity = open(RecentContact(null, "Ada Lovelace", "ada@example.com", "5550100"),
            RecentContact(null, "Charles Babbage", "charles@example.com", " "))
        val row = activity.rows()[0]
        val phoneViews = listOf(R.id.recentPhoneTextView, R.id.recentCallLayout, R.id.recentWhatsappLayout)
        for (id in phoneViews) assertEquals(View.GONE, row.findViewById<View>(id).visibility)
        row.findViewById<View>(R.id.recentAddContactLayout).performClick()
        // With no phone, the add-contact intent carries no PHONE extra.
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra(ContactsContract.Intents.Insert.PHONE))

        val list = activity.findViewById<RecyclerView>(R.id.recentlyConnectedRecyclerView)
        (list.adapter as RecentsAdapter).onBindViewHolder(list.getChildViewHolder(row) as RecentsAdapter.ViewHolder, 1)
        for (id in phoneViews) assertEquals(View.VISIBLE, row.findViewById<View>(id).visibility)
        assertEquals("5550100", row.text(R.id.recentPhoneTextView))
    }

    @Test
    fun closeAndBackOpenTheMainScreen() {
        assertCloseAndBackOpenMain(open(), R.id.recentlyConnectedCloseButton)
    }
}
