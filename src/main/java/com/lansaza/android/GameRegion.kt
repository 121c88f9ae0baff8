/*
 * Saves and restores the chosen game region in private shared preferences under its API value, and
 * recognizes server error codes that mean the region selection failed.
 */
package com.lansaza.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Player-selected game server region. Only Europe is available; a restored value that is
 * unknown or unavailable falls back to Europe.
 */
internal enum class GameRegion(val apiValue: String, val label: String) {
    EUROPE("eu", "Европа"),
    ASIA("asia", "Азия"),
    ;

    val available: Boolean
        get() = this == EUROPE

    fun save(context: Context) {
        // apply() writes in the background, and selected() reads this same file and key, so both
        // names must change together.
        context.getSharedPreferences("game-region", Context.MODE_PRIVATE).edit().putString("selected", apiValue).apply()
    }

    companion object {
        fun fromApi(value: String?): GameRegion? = entries.firstOrNull { it.apiValue == value }

        fun selected(context: Context): GameRegion {
            val preferences: SharedPreferences = context.getSharedPreferences("game-region", Context.MODE_PRIVATE)
            // Example: a stored "asia" maps to ASIA, fails the available check, and EUROPE is
            // returned; null or "xx" also yield EUROPE.
            return fromApi(preferences.getString("selected", null))?.takeIf { it.available } ?: EUROPE
        }

        /**
         * Only these two codes count as selection failures; any other code returns false.
         */
        fun isSelectionFailure(code: String): Boolean = code == "region_unavailable" || code == "region_mismatch"
    }
}
