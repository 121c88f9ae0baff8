/*
 * Lists the license text files bundled in the app's "licenses" asset folder and shows the chosen
 * one. The chosen file name and page index survive configuration changes through saveable state.
 * Each time the selection changes, the file is read on the IO dispatcher, and long texts are shown
 * one page at a time. Choosing a file or going back to the list resets the page to zero.
 */
package com.lansaza.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LicenseNotices(context: Context) {
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    // The names are sorted, a null listing becomes an empty list, and the listing is read again
    // only when the context changes.
    val licenses = remember(context) { context.assets.list("licenses")?.sorted() ?: emptyList() }
    // The producer restarts on each new selection and clears the old text first, so the loading
    // label shows instead of the previous file; only names found in the listing are opened.
    val text by produceState<String?>(null, selected) {
        value = null
        val name = selected
        if (name != null && name in licenses) {
            value = withContext(Dispatchers.IO) {
                context.assets.open("licenses/$name").bufferedReader().use { it.readText() }
            }
        }
    }
    Column {
        if (selected == null) {
            Text("Приложение использует компоненты с открытым исходным кодом.")
            licenses.forEach { name ->
                TextButton(
                    onClick = {
                        selected = name
                        page = 0
                    },
                ) {
                    Text(name.removeSuffix(".txt"))
                }
            }
        } else {
            TextButton(
                onClick = {
                    selected = null
                    page = 0
                },
            ) {
                Text("Назад")
            }
            Text(selected!!.removeSuffix(".txt"))
            val value = text
            if (value == null) {
                Text("Загрузка...")
            } else {
                // Long texts are split into pages of PAGE_SIZE_CHARS code points
                val codePointCount = value.codePointCount(0, value.length)
                // This is ceiling division: 20,001 code points give (20,001 + 7,999) / 8,000 = 3
                // pages, and empty text still counts as 1 page.
                val pageCount = maxOf(1, (codePointCount + PAGE_SIZE_CHARS - 1) / PAGE_SIZE_CHARS)
                // The clamp keeps a restored page index in range when the text has fewer pages.
                val currentPage = page.coerceIn(0, pageCount - 1)
                Row {
                    TextButton(
                        enabled = currentPage > 0,
                        onClick = { page = currentPage - 1 },
                    ) {
                        Text("Назад")
                    }
                    TextButton(
                        enabled = currentPage < pageCount - 1,
                        onClick = { page = currentPage + 1 },
                    ) {
                        Text("Дальше")
                    }
                }
                Text("${currentPage + 1} / $pageCount")
                // Offsets are counted in code points, so a surrogate pair is never split; page 3
                // of 20,001 covers code points 16,000 to 20,001.
                Text(
                    text = value.substring(
                        value.offsetByCodePoints(0, currentPage * PAGE_SIZE_CHARS),
                        value.offsetByCodePoints(0, minOf(codePointCount, (currentPage + 1) * PAGE_SIZE_CHARS)),
                    ),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * The page size is measured in code points, not UTF-16 chars.
 */
private const val PAGE_SIZE_CHARS = 8_000
