/*
 * Clears the given window flag from the activity when the Compose effect is disposed.
 */
package com.lansaza.android

import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagDisposable(
    private val activity: MainActivity,
    private val flag: Int
) : DisposableEffectResult {
    override fun dispose() = activity.window.clearFlags(flag)
}
