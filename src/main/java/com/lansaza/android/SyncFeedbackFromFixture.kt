/*
 * Copies a fixture's feedback into the feedback state; without a fixture the state stays
 * unchanged.
 */
package com.lansaza.android

import androidx.compose.runtime.MutableState

internal suspend fun syncFeedbackFromFixture(
    fixture: GalleryFixture?,
    feedbackState: MutableState<String>,
) {
    if (fixture != null) feedbackState.value = fixture.feedback
}
