/*
 * Lists the states an account session can be in.
 */
package com.lansaza.android

enum class AccountPhase { SIGNED_OUT, OPENING, WAITING, LOADING_PROFILE, READY, INACTIVE, FAILED, EXPIRED, PAUSED, CONFLICT, AVAILABLE }
