/*
 * Drives MainActivity under Robolectric through the sign-in sheet, the Connect button and the
 * Gmail send, checking what reaches the GmailServer transport, the snackbars, the saved profile
 * file and the Room table of recent contacts. Most tests sign in first, with signInThrough or
 * signedInMain, because Connect without an account opens the sign-in sheet instead of sending.
 * sentMail waits for the "emailSentDialog" fragment and parses the one recorded request back into
 * a MimeMessage. The failure and slow-send tests use the server's status and gate to reach the
 * 15-second timeout.
 */
package co.dornezo.letsconnect

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import co.dornezo.letsconnect.activities.MainActivity
import co.dornezo.letsconnect.activities.ProfileActivity
import co.dornezo.letsconnect.activities.RecentlyConnectedActivity
import co.dornezo.letsconnect.utils.RecentsDatabase
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.gmail.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * The file where sign-in and the profile screen keep the profile as a serialized Map<String,
     * String>; the tests read it with ObjectInputStream and write it with ObjectOutputStream.
     */
    private val profileFile get() = File(app.getDir("profile_data", 0), "professional_profile_key")

    /** A main screen started after an earlier sign-in, so signed in from its start. */
    private fun signedInMain(server: GmailServer): MainActivity {
        // This first sign-in only stores the account, and the screen it opens is dropped; the
        // startMain after it then begins already signed in and with the server injected.
        signInThrough(R.id.mainRecentlyConnectedButtonLayout)
        return startMain(server)
    }

    /**
     * Clicks Connect after filling the fields; idle() runs the queued main-looper work so a
     * validation snackbar or the sending dialog is up before the caller checks.
     */
    private fun type(activity: MainActivity, name: String, email: String, phone: String) {
        activity.findViewById<EditText>(R.id.nameEditText).setText(name)
        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
        activity.findViewById<EditText>(R.id.phoneEditText).setText(phone)
        activity.findViewById<View>(R.id.connectActionButton).performClick()
        idle()
    }

    /** The email that Gmail's server received, once the send has ended on the main screen. */
    private fun sentMail(activity: MainActivity, server: GmailServer): MimeMessage {
        // The send ends off the main thread, so this polls, sleeping and idling the looper, for up
        // to 20 seconds until the sent dialog appears.
        waitFor { activity.supportFragmentManager.findFragmentByTag("emailSentDialog") != null }
        // single() fails on zero requests and on more than one, so a repeated send would also fail
        // the test.
        val request = server.requests.single()
        assertTrue(request.url.endsWith("/users/me/messages/send"))
        assertTrue(request.getFirstHeaderValue("Authorization").startsWith("Bearer "))
        // The body is the JSON Message built by GmailUtil.sendMessage; decodeRaw undoes the
        // base64url encoding of raw, leaving the MIME bytes that MimeMessage parses.
        val raw = GsonFactory.getDefaultInstance().fromString(request.contentAsString, Message::class.java)
        return MimeMessage(Session.getInstance(Properties()), raw.decodeRaw().inputStream())
    }

    @Test
    fun launcherOpensTheMainScreen() {
        val activity = startMain()
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        for (id in listOf(R.id.nameEditText, R.id.emailEditText, R.id.phoneEditText, R.id.connectActionButton,
                R.id.mainProfilePictureImageView, R.id.mainRecentlyConnectedButtonLayout))
            assertTrue(activity.findViewById<View>(id).isShown)

        // A real 8x8 PNG is given as photoUrl so the signed-in start has an image to load. ada is
        // this test instance's own Intent, so the extra reaches no other test.
        val photo = File(app.filesDir, "ada.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo)
        ada.putExtra("photoUrl", Uri.fromFile(photo).toString())
        signInThrough(R.id.mainRecentlyConnectedButtonLayout)
        val signedIn = startMain()
        waitFor { signedIn.findViewById<ImageView>(R.id.mainProfilePictureImageView).drawable is BitmapDrawable }
    }

    @Test
    fun signInOnConnectStaysAndThenSends() {
        val server = GmailServer()
        val activity = startMain(server)
        activity.findViewById<View>(R.id.connectActionButton).performClick()
        assertTrue(activity.signInDialog.isShowing)
        activity.signInDialog.findViewById<View>(R.id.signInDialogButton)!!.performClick()
        // Peeking leaves the sign-in intent queued, so answerSignIn can still take it with
        // nextStartedActivity.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(9001, request.requestCode)
        answerSignIn(activity)

        assertFalse(activity.signInDialog.isShowing)
        assertEquals("Hey Ada! Welcome to Let's Connect", snackbarText(activity))
        // A sign-in begun from Connect opens no other screen; the person stays on the main screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        @Suppress("UNCHECKED_CAST")
        val profile = ObjectInputStream(profileFile.inputStream()).use { it.readObject() as Map<String, String> }
        assertEquals("ada@example.com", profile["email"])

        // The phone is left empty, and the send still goes ahead.
        type(activity, "Charles Babbage", "charles@example.com", "")
        assertEquals("charles@example.com", (sentMail(activity, server).allRecipients.single() as InternetAddress).address)
    }

    @Test
    fun signInGoesOnToTheScreenThatAskedForIt() {
        // Each call clicks a different view on a fresh main screen, and the screen that view asked
        // for is the one started after sign-in.
        assertEquals(ProfileActivity::class.java.name, signInThrough(R.id.mainProfilePictureImageView).component!!.className)
        assertEquals(RecentlyConnectedActivity::class.java.name,
            signInThrough(R.id.mainRecentlyConnectedButtonLayout).component!!.className)
    }

    @Test
    fun connectSendsAfterSignInThatOpenedAnotherScreen() {
        val server = GmailServer()
        val activity = startMain(server)
        // The sign-in opens ProfileActivity, but this main screen stays usable, and its next
        // Connect must send from the account just signed in.
        signInThrough(R.id.mainProfilePictureImageView, activity)
        type(activity, "Charles Babbage", "charles@example.com", "")
        assertEquals(InternetAddress("ada@example.com", "Ada Lovelace"), sentMail(activity, server).from.single())
    }

    @Test
    fun failedSendIsNotRecordedAndTimesOut() {
        // Status 400 makes the Gmail client's execute fail, so no sent dialog follows.
        val server = GmailServer(400)
        val activity = signedInMain(server)
        type(activity, "Charles Babbage", "charles@example.com", "")
        waitFor { server.requests.isNotEmpty() }
        // Fifty rounds of sleep and idle give the send time to fail, so the null check below means
        // the dialog was not shown rather than not shown yet.
        repeat(50) { Thread.sleep(10); idle() }
        assertNull(activity.supportFragmentManager.findFragmentByTag("emailSentDialog"))
        // Moving the main looper's clock on by 15 seconds fires the timeout, which shows the error
        // snackbar.
        shadowOf(activity.mainLooper).idleFor(15, TimeUnit.SECONDS)
        assertEquals("Sorry! Couldn't send the email. Please try again.", snackbarText(activity))
        assertTrue(background { RecentsDatabase.getDatabase(app).recentContactDao().getAll() }.isEmpty())
    }

    @Test
    fun failedSignInLeavesTheSheetUp() {
        val activity = startMain()
        activity.findViewById<View>(R.id.connectActionButton).performClick()
        activity.signInDialog.findViewById<View>(R.id.signInDialogButton)!!.performClick()
        // An Intent with no "email" extra makes getSignedInAccountFromIntent fail with
        // SIGN_IN_FAILED; the sheet stays up and one failure line is logged.
        answerSignIn(activity, Intent())
        assertTrue(activity.signInDialog.isShowing)
        assertTrue(ShadowLog.getLogsForTag("SignInActivity").single().msg.startsWith("signInResult:failed code="))
    }

    @Test
    fun connectSendsTheProfileAndRecordsTheContact() {
        val server = GmailServer()
        val activity = signedInMain(server)
        type(activity, "Charles Babbage", "charles@example.com", "5550100")
        // The sending dialog is already visible right after the click, before the send ends.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("emailSendingDialog")!!.isVisible)

        val mail = sentMail(activity, server)
        assertEquals("Good to be connected!", mail.subject)
        assertEquals(InternetAddress("ada@example.com", "Ada Lovelace"), mail.from.single())
        val body = mail.content as String
        // The greeting uses only "Charles", the first word of the typed name.
        assertTrue(body.startsWith("Hey Charles,<br>My contact coordinates are provided below<br><br>Email - ada@example.com"))
        // The profile saved at sign-in gives no LinkedIn value, so no LinkedIn line appears.
        assertFalse(body.contains("LinkedIn"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("mail_sent") })
        val stored = background { RecentsDatabase.getDatabase(app).recentContactDao().getAll() }
        // Exactly one contact is recorded, with the name and phone as typed.
        assertEquals(listOf("Charles Babbage" to "5550100"), stored.map { it.name to it.phone })
        assertTrue(activity.findViewById<EditText>(R.id.nameEditText).text.isEmpty())
        assertTrue(activity.findViewById<EditText>(R.id.emailEditText).text.isEmpty())
    }

    @Test
    fun bodyLeavesOutBarePrefixesAndBlankFields() {
        // Sign-in writes the profile file itself, so the custom profile below is written after it;
        // written first, sign-in would replace it.
        signInThrough(R.id.mainRecentlyConnectedButtonLayout)
        // Twitter and Facebook hold bare site prefixes with nothing after them, and blog and
        // website are blank; none of these four may show up in the body.
        val profile = mapOf("name" to "Ada Lovelace", "email" to "ada@example.com", "phone" to "",
            "linkedin" to "https://linkedin.com/in/ada", "twitter" to "https://twitter.com/",
            "facebook" to "https://facebook.com/", "blog" to "", "organization" to "Analytical Engines",
            "website" to "")
        ObjectOutputStream(profileFile.outputStream()).use { it.writeObject(HashMap(profile)) }
        val server = GmailServer()
        val activity = startMain(server)
        type(activity, "Charles Babbage", "charles@example.com", "")
        val body = sentMail(activity, server).content as String
        // LinkedIn is followed straight by Organization and then the closing, each line ending in
        // "<br><br>", so nothing was put between them.
        assertTrue(body.contains("<br>LinkedIn - https://linkedin.com/in/ada<br><br>Organization - Analytical Engines<br><br>Regards"))
        for (left in listOf("Twitter", "Facebook", "Blog", "Website")) assertFalse(body.contains(left))
    }

    @Test
    fun emptyEmailThenEmptyNameSendNothing() {
        val server = GmailServer()
        val activity = signedInMain(server)
        // The email is a single space and the name is empty, yet the email message is the one
        // shown: the email is checked first, and blank counts as empty.
        type(activity, "", " ", "")
        assertEquals("Sorry! Email address of the recipient cannot be empty.", snackbarText(activity))
        type(activity, " ", "charles@example.com", "")
        assertEquals("Sorry! Name of the recipient cannot be empty.", snackbarText(activity))
        // Neither attempt opened the sending dialog or reached the server.
        assertNull(activity.supportFragmentManager.findFragmentByTag("emailSendingDialog"))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun slowSendShowsTheTimeoutSnackbar() {
        // A latch of one holds every request inside execute until countDown is called.
        val server = GmailServer().apply { gate = CountDownLatch(1) }
        val activity = signedInMain(server)
        type(activity, "Charles Babbage", "charles@example.com", "")
        // At 14 seconds no snackbar is up yet; one more second reaches 15 and the timeout fires.
        shadowOf(activity.mainLooper).idleFor(14, TimeUnit.SECONDS)
        assertNull(shownSnackbarText(activity))
        shadowOf(activity.mainLooper).idleFor(1, TimeUnit.SECONDS)
        assertEquals("Sorry! Couldn't send the email. Please try again.", snackbarText(activity))
        // The timeout also closes the sending dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("emailSendingDialog"))
        // Releasing the gate lets the held request end; sentMail then finds the sent dialog and
        // the single request, so a send that ends after the timeout is still completed.
        server.gate.countDown()
        sentMail(activity, server)
    }

    @Test
    fun backGoesToTheHomeScreen() {
        val activity = startMain()
        // Back on the main screen starts the home screen instead of returning to an earlier
        // screen.
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }
}
