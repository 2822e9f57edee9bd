/*
 * Opens ProfileActivity with the intent that the main screen starts after a sign-in through the
 * profile picture, so the screen shows the signed-in account. The tests follow the action button
 * from view mode to edit mode and back, the fixed LinkedIn prefix, and email validation, and read
 * back what was saved.
 */
package co.dornezo.letsconnect

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.dornezo.letsconnect.activities.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.ObjectInputStream

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : AppTest() {
    /**
     * signInThrough returns the intent that the main screen started; a new ProfileActivity is
     * built from it, and the main screen is left behind.
     */
    private fun open(): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, signInThrough(R.id.mainProfilePictureImageView)).setup().get()

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the same serialized map that the profile screen writes; the cast is unchecked because
     * readObject returns Any.
     */
    @Suppress("UNCHECKED_CAST")
    private fun saved() = ObjectInputStream(File(app.getDir("profile_data", 0), "professional_profile_key")
        .inputStream()).use { it.readObject() as Map<String, String> }

    @Test
    fun editAndSaveTheProfile() {
        val activity = open()
        assertEquals("Ada Lovelace", activity.text(R.id.profileAccountNameTextView))
        assertEquals("ada@example.com", activity.text(R.id.profileEmailTextView))
        // A phone that was never set shows the empty_field string.
        assertEquals(app.getString(R.string.empty_field), activity.text(R.id.profilePhoneTextView))

        // The first click switches to editing: each edit text is shown and its text view hidden.
        activity.findViewById<View>(R.id.profileActionButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profileNameEditText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profileNameTextView).visibility)
        assertEquals("Ada Lovelace", activity.text(R.id.profileNameEditText))
        val linkedin = activity.findViewById<EditText>(R.id.profileLinkedinEditText)
        // The LinkedIn field starts with "linkedin.com/in/"; setText that would drop the prefix is
        // undone, while append adds after it, giving "linkedin.com/in/ada".
        assertEquals("linkedin.com/in/", linkedin.text.toString())
        linkedin.setText("ada")
        assertEquals("linkedin.com/in/", linkedin.text.toString())
        linkedin.append("ada")
        activity.findViewById<EditText>(R.id.profilePhoneEditText).setText("5550100")
        activity.findViewById<View>(R.id.profileActionButton).performClick()

        assertEquals("https://linkedin.com/in/ada", saved()["linkedin"])
        assertEquals("linkedin.com/in/ada", activity.text(R.id.profileLinkedinTextView))
        assertEquals("5550100", activity.text(R.id.profilePhoneTextView))
        assertEquals(app.getString(R.string.edit_action), activity.text(R.id.profileActionButton))
    }

    @Test
    fun invalidEmailIsNotSaved() {
        val activity = open()
        activity.findViewById<View>(R.id.profileActionButton).performClick()
        // "ada at example" fails validation, so saving keeps edit mode and the typed text, and the
        // file keeps the earlier email.
        activity.findViewById<EditText>(R.id.profileEmailEditText).setText("ada at example")
        activity.findViewById<View>(R.id.profileActionButton).performClick()
        assertEquals("Oops! The given Name or Email is not valid.", snackbarText(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profileEmailEditText).visibility)
        assertEquals("ada at example", activity.text(R.id.profileEmailEditText))
        assertEquals(app.getString(R.string.save_action), activity.text(R.id.profileActionButton))
        assertEquals("ada@example.com", saved()["email"])
    }

    @Test
    fun closeAndBackOpenTheMainScreen() {
        assertCloseAndBackOpenMain(open(), R.id.profileCloseButton)
    }
}
