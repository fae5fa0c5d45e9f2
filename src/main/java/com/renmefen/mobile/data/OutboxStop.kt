package com.renmefen.mobile.data

/** Why sending stopped before emptying the queue. */
enum class OutboxStop { NETWORK, UPDATE_REQUIRED, UNAUTHENTICATED, BUSY }
