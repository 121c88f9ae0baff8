/*
 * Records an attempt as cancelled at adb_setup; does nothing when the journal is null.
 */
package com.lansaza.android

internal fun AndroidJournal?.finishCancelledJournal(attempt: String?) {
    this?.finish(attempt, "cancelled", "cancelled", "adb_setup")
}
