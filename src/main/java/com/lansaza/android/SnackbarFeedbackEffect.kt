/*
 * Shows pending feedback as a snackbar while the gateway has no error, then clears the feedback so
 * it is shown only once.
 */
package com.lansaza.android

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun snackbarFeedbackEffect(
    state: GatewayState,
    snackbar: SnackbarHostState,
    fixture: GalleryFixture?,
    feedbackState: MutableState<String>,
) {
    if (feedbackState.value.isNotEmpty() && state.error == null) {
        // With a fixture the snackbar stays until it is dismissed. showSnackbar suspends until
        // then, so the feedback is cleared only afterwards.
        snackbar.showSnackbar(
            message = feedbackState.value,
            duration = if (fixture == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
        )
        feedbackState.value = ""
    }
}
