package com.lansaza.android

/**
 * Serializes login completion with cancellation.  Both mutate the same state
 * under one monitor, so a cancellation either wins before the grant is stored
 * or receives the exact stored object afterwards.
 */
class LoginAttempt {
    private var active = false
    private var grant: LoginGrant? = null

    /** Starts an attempt and clears any previous grant. */
    @Synchronized
    fun begin() {
        active = true
        grant = null
    }

    /** Publishes and stores a grant; fails unless an attempt is active. */
    @Synchronized
    fun attach(value: LoginGrant, publish: () -> Unit = {}) {
        check(active)
        // If publish throws, no grant is stored. A cancel that waits on the monitor receives the
        // grant only after publish returns.
        publish()
        grant = value
    }

    /** Ends an active attempt and returns its grant, if any. */
    @Synchronized
    fun cancel(): Cancellation? {
        if (!active) return null
        active = false
        // Clearing the grant means at most one cancel returns it.
        return Cancellation(grant).also { grant = null }
    }

    class Cancellation(val grant: LoginGrant?)

    /** Publishes approved credentials only if cancellation did not win first. */
    @Synchronized
    fun approve(publish: () -> Unit) {
        /**
         * Throws once cancel has ended the attempt, so publish never runs after cancellation.
         */
        check(active)
        publish()
        active = false
        grant = null
    }
}
