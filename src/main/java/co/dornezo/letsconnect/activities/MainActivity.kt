/*
 * Signs the user in with Google (asking for the Gmail send scope) and then sends an HTML email
 * that lists the user's contact links to a recipient typed into the form. Each button checks
 * mGoogleSignInAccount first. When there is no account, the button records a signInMode and shows
 * a bottom-sheet dialog whose button starts the sign-in flow. The result comes back through
 * onActivityResult to handleSignInResult, which saves a default profile map to private storage,
 * sets up the Gmail service and uses signInMode to choose the next screen. sendEmail builds the
 * body from savedProfessionalProfile on a background thread, with a 15-second Handler timeout, and
 * stores the recipient in the recents database once the send succeeds.
 */
package co.dornezo.letsconnect.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import co.dornezo.letsconnect.R
import co.dornezo.letsconnect.models.RecentContact
import co.dornezo.letsconnect.utils.GmailUtil
import co.dornezo.letsconnect.utils.MailSentDialog
import co.dornezo.letsconnect.utils.MailSendingDialog
import co.dornezo.letsconnect.utils.RecentsDatabase
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.GmailScopes
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.mail.MessagingException
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.signin_dialog.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Shared state: mGmailService, gName and gEmail are only assigned together once an account is
 * known, and sendEmail needs all three plus savedProfessionalProfile.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Null means not signed in; every button listener branches on this value.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    private lateinit var mGoogleAccountCredential: GoogleAccountCredential
    /**
     * Assigned only by setUpGmailService; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGmailService: Gmail
    /**
     * Request code that onActivityResult matches to pick out the sign-in result.
     */
    private val RC_SIGN_IN = 9001
    private val httpTransport = AndroidHttp.newCompatibleTransport()
    private val jsonFactory: JsonFactory = GsonFactory.getDefaultInstance()
    lateinit var signInDialog: BottomSheetDialog
    /**
     * Remembers which button asked for sign-in: 0 for Connect, 1 for the profile picture, 2 for
     * recently connected; handleSignInResult reads it after a successful sign-in.
     */
    var signInMode: Int = 0
    /**
     * Used as the sender name and address in sendEmail; set in onCreate for a cached account or in
     * handleSignInResult.
     */
    lateinit var gName: String
    lateinit var gEmail: String
    /**
     * Keys used here are name, email, phone, linkedin, twitter, facebook, blog, organization and
     * website; null until loaded from disk or created at sign-in, and sendEmail dereferences it
     * with !!.
     */
    var savedProfessionalProfile: MutableMap<String, String>? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Configure sign-in to request email & gmail scopes
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_server_client_id))
            .requestScopes(Scope(GmailScopes.GMAIL_SEND))
            .requestEmail()
            .build()
        // Build a GoogleSignInClient with the options set
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)

        // if google account is already logged in
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this)
        // An account cached from an earlier sign-in skips the dialog entirely.
        if (mGoogleSignInAccount != null) {
            setUpGmailService()
            // The !! operators throw if the account has no email or display name.
            gEmail = mGoogleSignInAccount!!.email!!
            gName = mGoogleSignInAccount!!.displayName!!
            Glide.with(this)
                    .load(mGoogleSignInAccount!!.photoUrl)
                    .into(mainProfilePictureImageView)
        }

        // sign-in bottom-sheet dialog
        val bottomSheetView = layoutInflater.inflate(R.layout.signin_dialog, null)
        signInDialog = BottomSheetDialog(this)
        signInDialog.setContentView(bottomSheetView)
        signInDialog.signInDialogButton.setOnClickListener { signIn() }

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // load professional profile info from disk
        val profileDataDir = getDir(ProfileActivity().PROFILE_DATA_DIR, Context.MODE_PRIVATE)
        val professionalProfileFile = File(profileDataDir, ProfileActivity().PROFESSIONAL_PROFILE_FILE)
        // If the file is absent, savedProfessionalProfile stays null until a sign-in writes one.
        if (professionalProfileFile.exists()) {
            val fileInputStream = FileInputStream(professionalProfileFile)
            val objectInputStream = ObjectInputStream(fileInputStream)
            // The cast is unchecked: the file must hold a serialized String-to-String map like the
            // one handleSignInResult writes.
            savedProfessionalProfile = objectInputStream.readObject() as MutableMap<String, String>
            objectInputStream.close()
        }

        //start ProfileActivity on mainProfilePictureImageView click
        mainProfilePictureImageView.setOnClickListener {
            if (mGoogleSignInAccount != null) {
                startActivity(Intent(this, ProfileActivity::class.java))
            } else {
                // Mode 1 makes a successful sign-in open ProfileActivity.
                signInMode = 1
                signInDialog.show()
            }
        }

        //start RecentlyConnectedActivity on mainRecentlyConnectedButton click
        mainRecentlyConnectedButtonLayout.setOnClickListener {
            if (mGoogleSignInAccount != null) {
                startActivity(Intent(this, RecentlyConnectedActivity::class.java))
            } else {
                signInMode = 2
                signInDialog.show()
            }

        }

        // connect action
        connectActionButton.setOnClickListener {
            if (mGoogleSignInAccount == null){
                // Mode 0 keeps the user on this screen after sign-in and loads the profile photo.
                signInMode = 0
                signInDialog.show()
            } else {
                val name = nameEditText.text.toString()
                val email = emailEditText.text.toString()
                // Phone is optional; a null or empty value passes through to RecentContact
                // unchanged.
                val phone = phoneEditText.text?.toString()
                // Email is checked before name, so when both are blank only the email message
                // appears.
                if (email.isBlank())
                    Snackbar.make(
                            mainBackgroundView,
                            "Sorry! Email address of the recipient cannot be empty.",
                            Snackbar.LENGTH_LONG
                    ).show()
                else if (name.isBlank())
                    Snackbar.make(
                            mainBackgroundView,
                            "Sorry! Name of the recipient cannot be empty.",
                            Snackbar.LENGTH_LONG
                    ).show()
                else
                    sendEmail(name, email, phone)
            }
        }

    }

    private fun setUpGmailService() {
        // The credential covers only GMAIL_SEND, the same scope the sign-in options request.
        mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(this, listOf(GmailScopes.GMAIL_SEND))
        // Requires mGoogleSignInAccount to be non-null; both callers assign it first.
        mGoogleAccountCredential.selectedAccount = mGoogleSignInAccount!!.account
        mGmailService = Gmail.Builder(
            httpTransport,
            jsonFactory,
            mGoogleAccountCredential
        )
            .setApplicationName("Let's Connect")
            .build()
    }

    /**
     * Called on the main thread after a successful send so the form is ready for the next contact.
     */
    fun clearTextFields(){
        nameEditText.setText("")
        emailEditText.setText("")
        phoneEditText.setText("")
        nameEditText.clearFocus()
        emailEditText.clearFocus()
        phoneEditText.clearFocus()
    }

    private fun sendEmail(name: String, email: String, phone: String?){
        val recentContact = RecentContact(null, name, email, phone)

        val emailSendingDialog = MailSendingDialog()
        // Not cancelable, so only the success path or the timeout runnable removes it.
        emailSendingDialog.isCancelable = false
        emailSendingDialog.show(supportFragmentManager, "emailSendingDialog")

        // handler to timeout in 15 secs
        val handler = Handler()
        val timedoutRunnable = Runnable {
            // If the success path already dismissed the dialog, isVisible is false and the
            // runnable does nothing.
            if (emailSendingDialog.isVisible){
                emailSendingDialog.dismiss()
                Snackbar.make(
                    mainBackgroundView,
                    "Sorry! Couldn't send the email. Please try again.",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
        // 15000 ms is the 15-second limit.
        handler.postDelayed(timedoutRunnable, 15000)

        doAsync {
            // Takes the first word of the name with a leading space: "Alex Kim" gives " Alex", so
            // the greeting reads "Hey Alex,".
            val greetingName = if (name.isBlank()) "" else " "+name.split(" ")[0]
            // trimIndent drops the surrounding blank lines and indentation, so the body starts
            // directly with "Hey".
            var body = """
Hey$greetingName,<br>My contact coordinates are provided below<br><br>Email - ${savedProfessionalProfile!!["email"]}
            """.trimIndent()

            // The prefix compared here is the exact placeholder handleSignInResult stores, so a
            // link the user never filled in is left out; twitter and facebook below follow the
            // same rule.
            if (!savedProfessionalProfile!!["linkedin"].isNullOrBlank() && savedProfessionalProfile!!["linkedin"] != "https://linkedin.com/in/")
                body += "<br>LinkedIn - ${savedProfessionalProfile!!["linkedin"]}"

            if (!savedProfessionalProfile!!["twitter"].isNullOrBlank() && savedProfessionalProfile!!["twitter"] != "https://twitter.com/")
                body += "<br>Twitter - ${savedProfessionalProfile!!["twitter"]}"

            if (!savedProfessionalProfile!!["facebook"].isNullOrBlank() && savedProfessionalProfile!!["facebook"] != "https://facebook.com/")
                body += "<br>Facebook - ${savedProfessionalProfile!!["facebook"]}"

            // Blog, organization and website default to empty strings, so the blank check alone is
            // enough.
            if (!savedProfessionalProfile!!["blog"].isNullOrBlank())
                body += "<br>Blog - ${savedProfessionalProfile!!["blog"]}"


            // The double break starts a separate block for organization and website.
            if (!savedProfessionalProfile!!["organization"].isNullOrBlank())
                body += "<br><br>Organization - ${savedProfessionalProfile!!["organization"]}"

            if (!savedProfessionalProfile!!["website"].isNullOrBlank())
                body += "<br>Website - ${savedProfessionalProfile!!["website"]}"

            // The signature uses the profile's name field, which may differ from gName once the
            // profile is edited.
            body += """<br><br>Regards,<br>${savedProfessionalProfile!!["name"]}<br><br>Sent with <a href="http://letsconnect.app">Let's Connect</a>"""

            // Recipient is the typed email; sender name and address come from the signed-in
            // account.
            val emailBody = GmailUtil.createEmailWithHtml(email, gName, gEmail, "Good to be connected!", body)
            try {
                // The user id "me" refers to the account behind the credential.
                GmailUtil.sendMessage(mGmailService, "me", emailBody)
                // Logged only when sendMessage returned without throwing.
                firebaseAnalytics.logEvent("mail_sent", null)
            } catch (e: MessagingException) {
                e.printStackTrace()
                return@doAsync
            } catch (e: IOException) {
                e.printStackTrace()
                return@doAsync
            }
            Log.d("MainActivity", "body: $body")

            // add email contact to recents db
            val db = RecentsDatabase.getDatabase(application)
            // Reached only when sending succeeded. After a caught failure the task ends here
            // without a record, and the sending dialog stays up until the timeout snackbar.
            db.recentContactDao().insertAll(recentContact)

            // Views and dialogs must be touched on the main thread, so the success UI runs inside
            // uiThread.
            uiThread {
                val mailSentDialog = MailSentDialog()
                mailSentDialog.isCancelable = true
                mailSentDialog.show(supportFragmentManager, "emailSentDialog")

                // Dismissing here turns the timeout runnable into a no-op, so no failure snackbar
                // follows a success.
                emailSendingDialog.dismiss()
                clearTextFields()
            }
        }
    }

    /**
     * Triggered from the sign-in dialog button; the result arrives in onActivityResult under
     * RC_SIGN_IN.
     */
    fun signIn(){
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed; the catch below handles it and
            // the dialog stays open.
            mGoogleSignInAccount = completedTask.getResult(ApiException::class.java)

            if (mGoogleSignInAccount != null) {
                // setting up professional profile
                val professionalProfile = mutableMapOf<String, String>()
                professionalProfile["name"] = mGoogleSignInAccount!!.displayName.toString()
                professionalProfile["email"] = mGoogleSignInAccount!!.email.toString()
                professionalProfile["phone"] = ""
                professionalProfile["linkedin"] = "https://linkedin.com/in/"
                professionalProfile["twitter"] = "https://twitter.com/"
                professionalProfile["facebook"] = "https://facebook.com/"
                professionalProfile["blog"] = ""
                professionalProfile["organization"] = ""
                professionalProfile["website"] = ""
                // save professional profile on disk
                val professionalProfileFile = File(getDir(ProfileActivity().PROFILE_DATA_DIR, Context.MODE_PRIVATE), ProfileActivity().PROFESSIONAL_PROFILE_FILE)
                // FileOutputStream truncates an existing file before the map is written.
                val objectOutputStream = ObjectOutputStream(FileOutputStream(professionalProfileFile))
                objectOutputStream.writeObject(professionalProfile)
                objectOutputStream.flush()
                objectOutputStream.close()
                // Keeps the in-memory copy in step with the file, so sendEmail can use it without
                // reloading.
                savedProfessionalProfile = professionalProfile


                // if google account is logged in dismiss sign in dialog
                mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this)
                signInDialog.dismiss()

                Snackbar.make(
                    mainBackgroundView,
                    "Hey ${mGoogleSignInAccount!!.displayName!!.split(" ")[0]}! Welcome to Let's Connect",
                    Snackbar.LENGTH_LONG
                ).show()

                // Gmail, gEmail and gName are set up in every mode, so that Connect works on return
                // from another screen. Only the else branch loads the photo. Modes 1 and 2 open
                // another screen instead.
                setUpGmailService()
                gEmail = mGoogleSignInAccount!!.email!!
                gName = mGoogleSignInAccount!!.displayName!!
                // Routes by the button that asked for sign-in.
                when (signInMode){
                    1 -> startActivity(Intent(this, ProfileActivity::class.java))
                    2 -> startActivity(Intent(this, RecentlyConnectedActivity::class.java))
                    else -> {
                        Glide.with(this)
                                .load(mGoogleSignInAccount!!.photoUrl)
                                .into(mainProfilePictureImageView)
                    }
                }
            }


        } catch (e: ApiException) {
            // A failure is only logged; signInMode and the open dialog stay as they were, so the
            // user can retry.
            Log.w("SignInActivity", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing this activity, so it stays in
     * its task.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }
}
