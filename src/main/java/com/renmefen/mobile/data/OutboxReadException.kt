package com.renmefen.mobile.data

/** Failure reading the outbox; [permanent] tells whether it is lasting. */
class OutboxReadException(
    val permanent: Boolean,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
