/*
 * Scrolls the given state back to offset 0, suspending until done.
 */
package com.lansaza.android

import androidx.compose.foundation.ScrollState

internal suspend fun scrollStableTextToStart(scroll: ScrollState) {
    scroll.scrollTo(0)
}
