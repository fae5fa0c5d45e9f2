/*
 * A plain exception that carries only a message, with no cause.
 */
package com.renmefen.mobile.data

class OutboxStorageException(message: String) : Exception(message)
