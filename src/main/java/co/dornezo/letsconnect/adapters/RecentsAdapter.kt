/*
 * Fills one recently_connected_item row per RecentContact and wires four actions: add to device
 * contacts, email, dial and WhatsApp. The rows follow the caller's list in order, and getItemCount
 * reports its size. Each bind sets the initials, name and email. The phone line and the call and
 * WhatsApp buttons show only when the phone is not blank. Listeners are set again on every bind,
 * so each captures the row's current contact, and each action starts an Intent through the given
 * activity.
 */
package co.dornezo.letsconnect.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.dornezo.letsconnect.R
import co.dornezo.letsconnect.models.RecentContact
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * googleAccount is read only for its given name in the WhatsApp message.
 */
class RecentsAdapter(
    val activity: Activity, val recentContacts: ArrayList<RecentContact>,
    val googleAccount: GoogleSignInAccount
) :
    RecyclerView.Adapter<RecentsAdapter.ViewHolder>() {
    /**
     * Holds no view references, so every bind looks its views up with findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * attachToRoot is false because RecyclerView adds the row to the parent itself.
         */
        val itemLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.recently_connected_item, parent, false)
        return ViewHolder(itemLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView) {
            val currentContact = recentContacts[position]
            // Runs of spaces produce empty pieces, which the filter drops. "  ada  lovelace "
            // becomes ["ada", "lovelace"].
            val nameSplitted = currentContact.name.split(" ").filter { it.isNotEmpty() }
            // Initials come from the first two space-separated words: "ada lovelace" gives "AL",
            // and "Mary Ann Lee" gives "MA". Extra spaces make no words; a blank name is refused
            // before it is stored.
            var viewIconLetters = "${nameSplitted[0][0].uppercaseChar()}"
            if (nameSplitted.size > 1) viewIconLetters += "${nameSplitted[1][0].uppercaseChar()}"

            findViewById<TextView>(R.id.recentUserIconTextView).text = viewIconLetters
            findViewById<TextView>(R.id.recentNameTextView).text = currentContact.name
            findViewById<TextView>(R.id.recentEmailTextView).text = currentContact.email
            // A null phone and a whitespace-only phone are treated alike and hide all three phone
            // views.
            if (currentContact.phone != null && currentContact.phone.isNotBlank()) {
                findViewById<TextView>(R.id.recentPhoneTextView).text = currentContact.phone
                // A recycled row may have hidden them for a contact without a phone.
                findViewById<TextView>(R.id.recentPhoneTextView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recentCallLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recentWhatsappLayout).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.recentPhoneTextView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recentCallLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recentWhatsappLayout).visibility = View.GONE
            }

            findViewById<LinearLayout>(R.id.recentAddContactLayout).setOnClickListener {
                val addContactIntent = Intent(ContactsContract.Intents.Insert.ACTION)
                // The Insert action with the contacts type opens the contact editor prefilled from
                // the extras.
                addContactIntent.type = ContactsContract.Contacts.CONTENT_TYPE
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, currentContact.name)
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, currentContact.email)
                // Same test as for the phone views, so no empty phone field is prefilled.
                if(currentContact.phone!=null&&currentContact.phone.isNotBlank()) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, currentContact.phone)
                }
                activity.startActivity(addContactIntent)
            }

            findViewById<LinearLayout>(R.id.recentSendEmailLayout).setOnClickListener {
                // ACTION_SENDTO with mailto: data limits the choice to email apps, addressed to
                // the contact.
                val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
                sendEmailIntent.type = "text/plain"
                val emailItem =
                    Uri.parse("mailto:${currentContact.email}")
                sendEmailIntent.data = emailItem

                sendEmailIntent.putExtra(Intent.EXTRA_TEXT, "\n\nSent using the Let's Connect app")
                activity.startActivity(sendEmailIntent)
            }

            findViewById<LinearLayout>(R.id.recentCallLayout).setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in, and needs no call
                // permission.
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:${currentContact.phone}")
                }
                activity.startActivity(callIntent)
            }

            findViewById<LinearLayout>(R.id.recentWhatsappLayout).setOnClickListener {
                // Numbers are stored without the country code; 91 is prepended
                val phoneNumber = "91${currentContact.phone}"
                // Only the first word of each name is used. For a contact "Ada Lovelace" and a
                // given name "Sam Lee", the greeting reads "Hey Ada" and "This is Sam".
                val message = "Hey ${currentContact.name.split(" ")[0]}, how are you? \nThis is ${
                    googleAccount.givenName!!.split(" ")[0]
                }, we had connected through the Let's Connect app"

                // Viewing this https link hands the chat to WhatsApp or a browser, with the number
                // and the prefilled text.
                val uri = Uri.parse("https://api.whatsapp.com/send?phone=${phoneNumber}&text=${message}")
                val sendMessageIntent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(sendMessageIntent)
            }
        }
    }

    /**
     * The list is never changed here, so the count stays as passed in.
     */
    override fun getItemCount() = recentContacts.size

}
