/*
 * Stand-in for the Google sign-in service (Google Play services can't run here). The sign-in intent
 * asks the sign-in host for an account; the host answers with a result Intent whose extras "email",
 * "displayName", "givenName" and "photoUrl" describe the account. That account is remembered in the
 * app's shared preferences, where every activity, and a later start, finds it.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(
    val email: String?,
    val displayName: String?,
    val givenName: String?,
    val photoUrl: Uri?
) {
    val account: Account?
        get() = email?.let { Account(it, "com.google") }
}

class GoogleSignInOptions private constructor(
    val scopes: List<Scope>,
    val requestEmail: Boolean,
    val serverClientId: String?
) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()
        private var requestEmail = options.requestEmail
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestScopes(scope: Scope) = apply { scopes += scope }
        fun requestEmail() = apply { requestEmail = true }
        fun build() = GoogleSignInOptions(scopes, requestEmail, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(listOf(Scope("profile")), false, null)
    }
}

class GoogleSignInClient(val signInIntent: Intent)

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    /** Status code of a sign-in result that holds no account. */
    const val SIGN_IN_FAILED = 12500
    private val fields = listOf("email", "displayName", "givenName", "photoUrl")
    private var appContext: Context? = null

    internal fun store(context: Context): SharedPreferences =
        context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = activity.applicationContext
        val intent = Intent(ACTION_SIGN_IN)
            .putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())
            .putExtra("requestEmail", options.requestEmail)
            .putExtra("serverClientId", options.serverClientId)
        return GoogleSignInClient(intent)
    }

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val context = appContext
        if (data?.getStringExtra("email") == null || context == null)
            return Task(null, ApiException(SIGN_IN_FAILED))
        val editor = store(context).edit().clear()
        fields.forEach { editor.putString(it, data.getStringExtra(it)) }
        editor.apply()
        return Task(getLastSignedInAccount(context), null)
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val store = store(context)
        val (email, displayName, givenName, photoUrl) = fields.map { store.getString(it, null) }
        return email?.let { GoogleSignInAccount(it, displayName, givenName, photoUrl?.let(Uri::parse)) }
    }
}
