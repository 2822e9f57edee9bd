/*
 * Stand-in for the Google sign-in service (Google Play services can't run here): the OAuth token
 * calls that google-api-client-android's GoogleAccountCredential makes. A token is given only for
 * the account that signed in through GoogleSignIn, and is kept until clearToken forgets it.
 */
package com.google.android.gms.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.UUID

open class GoogleAuthException(message: String) : Exception(message)

open class UserRecoverableAuthException(message: String) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(message: String) : UserRecoverableAuthException(message)

object GoogleAuthUtil {
    private const val TOKEN = "token"

    @JvmStatic
    @Throws(GoogleAuthException::class)
    fun getToken(context: Context, accountName: String, scope: String): String {
        if (GoogleSignIn.getLastSignedInAccount(context)?.email != accountName)
            throw GoogleAuthException("$accountName is not signed in")
        val store = GoogleSignIn.store(context)
        return store.getString(TOKEN, null)
            ?: UUID.randomUUID().toString().also { store.edit().putString(TOKEN, it).apply() }
    }

    @JvmStatic
    fun clearToken(context: Context, token: String) {
        val store = GoogleSignIn.store(context)
        if (store.getString(TOKEN, null) == token) store.edit().remove(TOKEN).apply()
    }
}
