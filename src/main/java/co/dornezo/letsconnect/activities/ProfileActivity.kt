package co.dornezo.letsconnect.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import co.dornezo.letsconnect.R

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ProfileActivity : AppCompatActivity() {
    /**
     * Last profile loaded from disk. Only getSavedProfile assigns it, and only when the profile
     * file exists. setTextFieldValues reads it in both modes.
     */
    private lateinit var savedProfessionalProfile: Map<String, String>

    /**
     * The app-private directory (getDir) that holds the profile file.
     */
    val PROFILE_DATA_DIR = "profile_data"
    /**
     * Name of the profile file inside PROFILE_DATA_DIR. The save handler and getSavedProfile both
     * build the same path from these two values, so changing either one moves where the profile is
     * both read and written.
     */
    val PROFESSIONAL_PROFILE_FILE = "professional_profile_key"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // getLastSignedInAccount gives null when no Google account is signed in, and the let block
        // then leaves the header views as the layout defines them.
        GoogleSignIn.getLastSignedInAccount(this)?.let{
            Glide.with(this).load(it.photoUrl).into(findViewById<ImageView>(R.id.profileAccountImageView))
            findViewById<TextView>(R.id.profileAccountNameTextView).text = it.displayName
            findViewById<TextView>(R.id.profileAccountEmailTextView).text = it.email
        }

        // Load first, then fill the read-mode TextViews from the loaded map.
        getSavedProfile()
        setTextFieldValues(false)

        // Close starts MainActivity as a new activity instead of finishing this one; onBackPressed
        // does the same.
        findViewById<LinearLayout>(R.id.profileCloseButton).setOnClickListener{
            startActivity(Intent(this, MainActivity::class.java))
        }


        // The button's own label holds the mode. It is compared with the edit_action and
        // save_action strings, so a label matching neither does nothing. Each tap first scrolls
        // back to the top.
        findViewById<TextView>(R.id.profileActionButton).setOnClickListener{
            findViewById<ScrollView>(R.id.profileScrollView).smoothScrollTo(0, 0)

            if(findViewById<TextView>(R.id.profileActionButton).text == getString(R.string.edit_action)){
                findViewById<TextView>(R.id.profileActionButton).text = getString(R.string.save_action)

                // Set all the views to visible and textviews to gone
                hideAndShowTextFields(true)

                // Fill editviews with respective values
                setTextFieldValues(true)
            }
            else if(findViewById<TextView>(R.id.profileActionButton).text == getString(R.string.save_action)){
                findViewById<TextView>(R.id.profileActionButton).text = getString(R.string.edit_action)

                hideAndShowTextFields(false)

                // Trimmed input is not stored: the values are taken exactly as typed.
                val name = findViewById<EditText>(R.id.profileNameEditText).text.toString()
                val email = findViewById<EditText>(R.id.profileEmailEditText).text.toString()

                // Only checks that the email contains "@" and "." somewhere. For example, "a@b" is
                // rejected because it has no dot, while "x.y@z" is accepted. On rejection, the
                // label and views go back to edit mode before returning, so nothing is written to
                // disk.
                if(name.isBlank() || email.isBlank() || !(email.contains("@") && email.contains("."))){
                    val errorSnackBar =
                        Snackbar.make(findViewById<LinearLayout>(R.id.mainBackgroundView), "Oops! The given Name or Email is not valid.", Snackbar.LENGTH_LONG)
                    errorSnackBar.show()
                    // Back to edit mode with the typed values kept, so they can be corrected.
                    findViewById<TextView>(R.id.profileActionButton).text = getString(R.string.save_action)
                    hideAndShowTextFields(true)
                    return@setOnClickListener
                }

                val professionalProfileMap = mutableMapOf(
                    "name" to name,
                    "email" to email,
                    "phone" to findViewById<EditText>(R.id.profilePhoneEditText).text.toString(),
                    "organization" to findViewById<EditText>(R.id.profileOrganizationEditText).text.toString(),
                    "linkedin" to "https://"+findViewById<EditText>(R.id.profileLinkedinEditText).text.toString(),
                    "twitter" to "https://"+findViewById<EditText>(R.id.profileTwitterEditText).text.toString(),
                    "facebook" to "https://"+findViewById<EditText>(R.id.profileFacebookEditText).text.toString(),
                    "blog" to findViewById<EditText>(R.id.profileBlogEditText).text.toString(),
                    "website" to findViewById<EditText>(R.id.profileWebsiteEditText).text.toString()
                )

                // FileOutputStream replaces any earlier profile file, so each save stores the
                // whole map again rather than merging it with the old one.
                val professionalProfileFile = File(getDir(PROFILE_DATA_DIR, Context.MODE_PRIVATE), PROFESSIONAL_PROFILE_FILE)
                val objectOutputStream = ObjectOutputStream(FileOutputStream(professionalProfileFile))
                objectOutputStream.writeObject(professionalProfileMap)
                objectOutputStream.flush()
                objectOutputStream.close()

                // Reading the file back makes the read views show exactly what was serialized, not
                // what is still in the EditTexts.
                getSavedProfile()
                setTextFieldValues(false)
            }
        }

        // The EditText starts with the domain prefix and the cursor at its end. This runs after
        // setTextFieldValues(false), which fills only the TextViews, so before the first Edit tap
        // the field holds just the prefix.
        findViewById<EditText>(R.id.profileLinkedinEditText).setText("linkedin.com/in/")
        Selection.setSelection(findViewById<EditText>(R.id.profileLinkedinEditText).text, findViewById<EditText>(R.id.profileLinkedinEditText).text.length);
        findViewById<EditText>(R.id.profileLinkedinEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // If an edit breaks the prefix, the whole field is reset to the bare prefix and
                // anything typed after it is lost. For example, deleting the final "/" of
                // "linkedin.com/in/abc" leaves "linkedin.com/inabc", which becomes
                // "linkedin.com/in/". The setText here fires this watcher again, but the new text
                // passes the check, so it does not loop.
                if(!s.toString().startsWith("linkedin.com/in/")) {
                    findViewById<EditText>(R.id.profileLinkedinEditText).setText("linkedin.com/in/")
                    Selection.setSelection(findViewById<EditText>(R.id.profileLinkedinEditText).text, findViewById<EditText>(R.id.profileLinkedinEditText).text.length);
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Same prefix rule as the LinkedIn field. The prefix is held in a local value that the
        // watcher captures.
        val twitterProfileUrl = "twitter.com/"
        findViewById<EditText>(R.id.profileTwitterEditText).setText(twitterProfileUrl)
        Selection.setSelection(findViewById<EditText>(R.id.profileTwitterEditText).text, findViewById<EditText>(R.id.profileTwitterEditText).text.length);
        findViewById<EditText>(R.id.profileTwitterEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(!s.toString().startsWith(twitterProfileUrl)) {
                    findViewById<EditText>(R.id.profileTwitterEditText).setText(twitterProfileUrl)
                    Selection.setSelection(findViewById<EditText>(R.id.profileTwitterEditText).text, findViewById<EditText>(R.id.profileTwitterEditText).text.length);
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Same prefix rule again, for the Facebook field.
        val facebookProfileUrl = "facebook.com/"
        findViewById<EditText>(R.id.profileFacebookEditText).setText(facebookProfileUrl)
        Selection.setSelection(findViewById<EditText>(R.id.profileFacebookEditText).text, findViewById<EditText>(R.id.profileFacebookEditText).text.length);
        findViewById<EditText>(R.id.profileFacebookEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(!s.toString().startsWith(facebookProfileUrl)) {
                    findViewById<EditText>(R.id.profileFacebookEditText).setText(facebookProfileUrl)
                    Selection.setSelection(findViewById<EditText>(R.id.profileFacebookEditText).text, findViewById<EditText>(R.id.profileFacebookEditText).text.length);
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * show = true means edit mode: the nine TextViews are GONE and the nine EditTexts are VISIBLE.
     * show = false gives the reverse. Each view is listed by hand, so a new profile field needs a
     * line in both groups.
     */
    private fun hideAndShowTextFields(show: Boolean){
        val textViewVisibility = if(show) View.GONE else View.VISIBLE
        val editViewVisibility = if(show) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.profileNameTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileEmailTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profilePhoneTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileLinkedinTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileTwitterTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileFacebookTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileBlogTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileOrganizationTextView).visibility = textViewVisibility
        findViewById<TextView>(R.id.profileWebsiteTextView).visibility = textViewVisibility

        findViewById<EditText>(R.id.profileNameEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileEmailEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profilePhoneEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileLinkedinEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileTwitterEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileFacebookEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileBlogEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileOrganizationEditText).visibility = editViewVisibility
        findViewById<EditText>(R.id.profileWebsiteEditText).visibility = editViewVisibility
    }

    private fun setTextFieldValues(forEditing: Boolean){

        if(forEditing){
            findViewById<EditText>(R.id.profileNameEditText).setText(savedProfessionalProfile["name"].toString())
            findViewById<EditText>(R.id.profileEmailEditText).setText(savedProfessionalProfile["email"].toString())
            findViewById<EditText>(R.id.profilePhoneEditText).setText(savedProfessionalProfile["phone"].toString())
            findViewById<EditText>(R.id.profileOrganizationEditText).setText(savedProfessionalProfile["organization"].toString())
            findViewById<EditText>(R.id.profileLinkedinEditText).setText(savedProfessionalProfile["linkedin"].toString().replace("https://", ""))
            findViewById<EditText>(R.id.profileTwitterEditText).setText(savedProfessionalProfile["twitter"].toString().replace("https://", ""))
            findViewById<EditText>(R.id.profileFacebookEditText).setText(savedProfessionalProfile["facebook"].toString().replace("https://", ""))
            findViewById<EditText>(R.id.profileBlogEditText).setText(savedProfessionalProfile["blog"].toString())
            findViewById<EditText>(R.id.profileWebsiteEditText).setText(savedProfessionalProfile["website"].toString())
        }
        else{
            findViewById<TextView>(R.id.profileNameTextView).text = savedProfessionalProfile["name"].toString()
            findViewById<TextView>(R.id.profileEmailTextView).text = savedProfessionalProfile["email"].toString()
            findViewById<TextView>(R.id.profilePhoneTextView).text = savedProfessionalProfile["phone"].toString()
            findViewById<TextView>(R.id.profileOrganizationTextView).text = savedProfessionalProfile["organization"].toString()
            findViewById<TextView>(R.id.profileLinkedinTextView).text = savedProfessionalProfile["linkedin"].toString().replace("https://", "")
            findViewById<TextView>(R.id.profileTwitterTextView).text = savedProfessionalProfile["twitter"].toString().replace("https://", "")
            findViewById<TextView>(R.id.profileFacebookTextView).text = savedProfessionalProfile["facebook"].toString().replace("https://", "")
            findViewById<TextView>(R.id.profileBlogTextView).text = savedProfessionalProfile["blog"].toString()
            findViewById<TextView>(R.id.profileWebsiteTextView).text = savedProfessionalProfile["website"].toString()
        }

        // This runs for the TextViews in both modes, so after entering edit mode they still show
        // the placeholder wherever they are blank. Stored social links are never blank here,
        // because they keep at least their domain prefix, for example "twitter.com/".
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileNameTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileEmailTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profilePhoneTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileLinkedinTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileTwitterTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileFacebookTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileBlogTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileOrganizationTextView))
        checkAndSetEmptyValue(findViewById<TextView>(R.id.profileWebsiteTextView))
    }

    /**
     * isBlank treats whitespace-only text as empty, so "   " is also replaced with the empty_field
     * string.
     */
    private fun checkAndSetEmptyValue(textView: TextView){
        if(textView.text.isBlank()){
            textView.text = getString(R.string.empty_field)
        }
    }

    /**
     * When no file exists, the field is left as it was. readObject returns an untyped object, so
     * the cast to a string map is unchecked. A file holding another type would make the cast fail.
     */
    private fun getSavedProfile(){
        val professionalProfileFile = File(getDir(PROFILE_DATA_DIR, Context.MODE_PRIVATE), PROFESSIONAL_PROFILE_FILE)
        if (professionalProfileFile.exists()) {
            val objectInputStream = ObjectInputStream(FileInputStream(professionalProfileFile))
            @Suppress("UNCHECKED_CAST")
            savedProfessionalProfile = objectInputStream.readObject() as Map<String, String>
            objectInputStream.close()
        }
    }

    /**
     * Back starts MainActivity, matching the close button, instead of the default back handling.
     */
    override fun onBackPressed(){
        startActivity(Intent(this, MainActivity::class.java))
    }
}
