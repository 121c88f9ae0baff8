/*
 * Launches MainActivity under Robolectric after resetting process-wide state, and checks that the
 * home screen shows its five expected texts.
 */
package com.lansaza.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Declared before the rule, so the reset runs first, ahead of the rule's creation and the
     * activity's launch.
     */
    init { freshProcess() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeScreen() {
        compose.onNodeWithText("Го катку?").assertExists()
        compose.onNodeWithText("Сеть не настроена").assertExists()
        compose.onNodeWithText("Настроить").assertExists()
        compose.onNodeWithText("Европа").assertExists()
        compose.onNodeWithText("Подключить консоль").assertExists()
    }
}
