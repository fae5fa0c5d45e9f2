package com.renmefen.mobile.data

/**
 * File d'envoi pleine.
 */
class OutboxFullException(message: String) : Exception(message)
