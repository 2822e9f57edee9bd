/*
 * Shows the saved recent contacts as a list, newest first, or a placeholder panel when there are
 * none. onCreate reads every row through RecentsDatabase's DAO on a background thread. It then
 * switches to the UI thread to build a RecentsAdapter with the signed-in Google account and attach
 * it to the RecyclerView. Both the close button and the back key open MainActivity.
 */
package co.dornezo.letsconnect.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.dornezo.letsconnect.R
import co.dornezo.letsconnect.adapters.RecentsAdapter
import co.dornezo.letsconnect.models.RecentContact
import co.dornezo.letsconnect.utils.RecentsDatabase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RecentlyConnectedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recently_connected)
        val googleAccount = GoogleSignIn.getLastSignedInAccount(this)
        val recentsDatabase = RecentsDatabase.getDatabase(application)
        // Written on the background thread and read in uiThread. uiThread runs only after the
        // query returns, so the value is set by then.
        var allRecents: List<RecentContact>? = null
        // Only the database read runs off the main thread. The close button listener below is
        // wired before the list has loaded.
        doAsync {
            allRecents = recentsDatabase.recentContactDao().getAll()

            uiThread {
                // Newest contacts first
                val revAllRecents = ArrayList(allRecents!!.asReversed())
                // The account is passed on for the sender's name in the WhatsApp greeting.
                val recentsAdapter = RecentsAdapter(
                    this@RecentlyConnectedActivity,
                    revAllRecents,
                    googleAccount!!
                )
                val recentlyConnectedRecyclerView: RecyclerView =
                    findViewById(R.id.recentlyConnectedRecyclerView)
                recentlyConnectedRecyclerView.layoutManager =
                    LinearLayoutManager(this@RecentlyConnectedActivity)
                findViewById<RecyclerView>(R.id.recentlyConnectedRecyclerView).adapter =
                    recentsAdapter
                // The adapter is attached even when the list is empty, so the list simply shows no
                // rows behind the placeholder.
                if (allRecents!!.isEmpty()) {
                    findViewById<LinearLayout>(R.id.recentlyConnectedEmptyContainer).visibility =
                        View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.recentlyConnectedEmptyContainer).visibility =
                        View.GONE
                }
            }
        }

         findViewById<LinearLayout>(R.id.recentlyConnectedCloseButton).setOnClickListener {
             startActivity(Intent(this, MainActivity::class.java))
         }

    }

    /**
     * super is not called, so the default back handling does not run; back behaves like the close
     * button.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
    }
}
