/*
 * Subscription status values, where UNKNOWN is distinct from both ACTIVE and INACTIVE.
 */
package com.lansaza.android

enum class Subscription { ACTIVE, INACTIVE, UNKNOWN }
