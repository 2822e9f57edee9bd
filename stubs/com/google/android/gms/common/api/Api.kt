/*
 * Stand-in for the Google sign-in service (Google Play services can't run here): an OAuth scope,
 * and the exception of a failed sign-in with its status code.
 */
package com.google.android.gms.common.api

class Scope(val scopeUri: String)

class ApiException(val statusCode: Int) : Exception("status $statusCode")
