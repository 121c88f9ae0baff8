/*
 * Scrolls to the top, then collapses page-specific panels. Each flag is cleared unless the current
 * page owns that panel; the theme panel also needs the general settings tab.
 */
package com.lansaza.android

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun resetPanelsOnScroll(
    scroll: ScrollState,
    pageState: MutableState<String>,
    showWifiPasswordState: MutableState<Boolean>,
    regionExpandedState: MutableState<Boolean>,
    tabState: MutableState<String>,
    themeExpandedState: MutableState<Boolean>,
) {
    // scrollTo suspends, so the flags change only after the scroll is done.
    scroll.scrollTo(0)
    if (pageState.value != "console") showWifiPasswordState.value = false
    if (pageState.value != "home") regionExpandedState.value = false
    if (
        pageState.value != "settings" ||
        tabState.value != "general"
    ) {
        themeExpandedState.value = false
    }
}
