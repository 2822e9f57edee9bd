package co.dornezo.letsconnect

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.dornezo.letsconnect.activities.MainActivity
import co.dornezo.letsconnect.utils.RecentsDatabase
import com.google.api.client.http.LowLevelHttpRequest
import com.google.api.client.http.LowLevelHttpResponse
import com.google.api.client.testing.http.MockHttpTransport
import com.google.api.client.testing.http.MockLowLevelHttpRequest
import com.google.api.client.testing.http.MockLowLevelHttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** What the tests share: the hosts they play (sign-in, Gmail's server) and waiting for the app. */
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()

    /** The sign-in host's answer: the account that signed in. */
    val ada: Intent = Intent()
        .putExtra("email", "ada@example.com")
        .putExtra("displayName", "Ada Lovelace")
        .putExtra("givenName", "Ada")

    /**
     * Plays Gmail's server: keeps each request, answers with a sent message, or with an error when
     * [status] says so; [gate] holds it back.
     */
    class GmailServer(val status: Int = 200) : MockHttpTransport() {
        val requests = CopyOnWriteArrayList<MockLowLevelHttpRequest>()
        @Volatile var gate = CountDownLatch(0)

        override fun buildRequest(method: String, url: String): LowLevelHttpRequest =
            object : MockLowLevelHttpRequest(url) {
                override fun execute(): LowLevelHttpResponse {
                    gate.await()
                    requests += this
                    return MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json")
                        .setContent(if (status == 200) "{\"id\":\"m1\"}" else "{\"error\":{\"code\":$status}}")
                }
            }
    }

    /** Starts the launcher activity; [server] takes the place of the network for its Gmail client. */
    fun startMain(server: GmailServer? = null): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
        server?.let {
            val field = MainActivity::class.java.getDeclaredField("httpTransport")
            field.isAccessible = true
            field.set(controller.get(), it)
        }
        return controller.setup().get()
    }

    /** Answers the sign-in intent that [activity] started with [result]. */
    fun answerSignIn(activity: MainActivity, result: Intent = ada) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, result)
        idle()
    }

    /** Signs in from the main screen through the view [id] and returns the intent it then starts. */
    fun signInThrough(id: Int, main: MainActivity = startMain()): Intent {
        main.findViewById<View>(id).performClick()
        main.signInDialog.findViewById<View>(R.id.signInDialogButton)!!.performClick()
        answerSignIn(main)
        return shadowOf(main).nextStartedActivity
    }

    fun assertCloseAndBackOpenMain(activity: Activity, closeButton: Int) {
        activity.findViewById<View>(closeButton).performClick()
        activity.onBackPressed()
        repeat(2) { assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    fun shownSnackbarText(activity: Activity): String? = activity.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * The text of the snackbar on [activity]. Material's SnackbarManager is one for the process, so
     * an earlier snackbar, of this test or one before it, may take up to a second to leave first.
     */
    fun snackbarText(activity: Activity): String? {
        repeat(10) {
            shownSnackbarText(activity)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        return shownSnackbarText(activity)
    }

    /** Runs [block] off the main thread, as Room requires. */
    fun <T> background(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(block).get()
        } finally {
            executor.shutdown()
        }
    }

    @After
    fun closeDatabase() {
        val field = RecentsDatabase::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        (field.get(null) as RecentsDatabase?)?.close()
        field.set(null, null)
    }
}
