/*
 * Carries either a successful value or an error code with its message.
 */
package com.renmefen.mobile.data

sealed class AuthResult<out T> {
    data class Ok<T>(val value: T) : AuthResult<T>()
    data class Err(val code: String, val message: String) : AuthResult<Nothing>()
}
