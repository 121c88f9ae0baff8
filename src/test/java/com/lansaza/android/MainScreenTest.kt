/*
 * Drives MainActivity's Compose UI under Robolectric: navigation between screens, the region and
 * theme menus, the console and Wi-Fi form, and the paged license viewer. Small helpers find nodes
 * by text or content description, scroll before clicking, and send system back through the
 * activity's OnBackPressedDispatcher. Some checks read state outside the UI, such as
 * SharedPreferences, WifiSettingsStore and the GatewayModel from the activity's ViewModelProvider,
 * and one test sets that model's preparation directly. Each test instance runs freshProcess before
 * the compose rule launches the activity.
 */
package com.lansaza.android

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    init { freshProcess() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // Text that only its own screen shows.
    private val home = "Го катку?"
    private val settings = "Не выключать экран"
    private val licenses = "Приложение использует компоненты с открытым исходным кодом."

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    /**
     * Scrolls first, since a control may sit below the visible part of its screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun gear() = compose.onNodeWithContentDescription("Настройки").performClick()
    private fun arrowBack() = compose.onNodeWithContentDescription("Назад").performClick()
    /**
     * Runs on the UI thread through the dispatcher, the path the system back key takes.
     */
    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Only nodes inside a popup, so a menu item is told apart from the field already showing the
     * same text.
     */
    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun screensOpenByTheirControlsAndBackFollowsNavigateBack() {
        // Each sub-screen is opened from settings and left once by the arrow and once by system
        // back; both must return to settings.
        gear(); shows(settings)
        tap("Войти"); shows("Вход в аккаунт"); arrowBack(); shows(settings)
        tap("Войти"); systemBack(); shows(settings)
        tap("Лицензии"); shows(licenses); systemBack(); shows(settings)
        tap("Лицензии"); arrowBack(); shows(settings)
        tap("Доступ к раздаче"); shows("Настройка раздачи"); arrowBack(); shows(settings)
        tap("Доступ к раздаче"); systemBack(); shows(settings)
        systemBack(); shows(home)
        tap("Подключить консоль"); shows("Имя сети"); systemBack(); shows(home)
        tap("Подключить консоль"); arrowBack(); shows(home)
        // The primary button leads to settings while access is unprepared, to prepare once it is;
        // prepare opened from home goes back home.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Настроить") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        tap("Настроить"); shows(settings); systemBack(); shows(home)
        val gateway = ViewModelProvider(compose.activity)[GatewayModel::class.java]
        // Sets preparation to READY through the model's mutable state on the UI thread, so the
        // same button now opens the setup screen.
        compose.runOnUiThread { gateway.mutable.value = gateway.mutable.value.copy(preparation = Preparation.READY) }
        tap("Настроить"); shows("Настройка раздачи"); systemBack(); shows(home)
        tap("Настроить"); arrowBack(); shows(home)
    }

    @Test
    fun regionMenuOffersOnlyAvailableRegions() {
        // The region choice is stored under selected in the game-region preferences.
        val prefs = app.getSharedPreferences("game-region", Context.MODE_PRIVATE)
        tap("Европа")
        menuItem("Европа").assertIsEnabled()
        // Clicking the disabled item does nothing: the menu stays open and nothing is stored.
        menuItem("Азия (скоро)").assertIsNotEnabled().performClick()
        menuItem("Европа").assertExists()
        assertEquals(null, prefs.getString("selected", null))
        menuItem("Европа").performClick()
        compose.onNode(isPopup()).assertDoesNotExist()
        shows("Европа")
        // After choosing Europe the stored value is not asia and GameRegion.selected reads EUROPE.
        assertNotEquals("asia", prefs.getString("selected", null))
        assertEquals(GameRegion.EUROPE, GameRegion.selected(app))
    }

    @Test
    fun consoleChoiceAndWifiFieldsFollowTheRulesAndSave() {
        tap("Подключить консоль")
        shows("На PlayStation"); shows("Прокси не используй.")
        // Choosing Xbox swaps the instructions and hides the proxy note shown for PlayStation.
        tap("Xbox"); shows("На Xbox"); compose.onNodeWithText("Прокси не используй.").assertDoesNotExist()
        tap("PlayStation"); shows("На PlayStation")

        val gateway = ViewModelProvider(compose.activity)[GatewayModel::class.java]
        // Waits for the stored draft to finish loading before the fields are typed into.
        compose.waitUntil(10_000) { !gateway.wifiSettings.value.loading }
        val name = compose.onNodeWithText("Имя сети")
        val password = compose.onNodeWithText("Пароль")
        val save = compose.onNodeWithText("Сохранить параметры").performScrollTo()
        // An empty password is only hinted at, but it cannot be saved.
        shows("8-16 символов: латиница, цифры и знаки."); save.assertIsNotEnabled()
        password.performTextReplacement("secret-12")
        save.assertIsEnabled()
        // Each bad name shows its own error and keeps save disabled: empty, 17 characters, a
        // control character, and 9 emoji of 4 UTF-8 bytes each, 36 bytes.
        listOf(
            "" to "Введи имя сети.",
            "a".repeat(17) to "Не больше 16 символов.",
            "Дом\u0007" to "Убери невидимые символы.",
            "\uD83C\uDFAE".repeat(9) to "Сократи имя сети или используй буквы.",
        ).forEach { (value, error) ->
            name.performTextReplacement(value); shows(error); save.assertIsNotEnabled()
        }
        name.performTextReplacement("Дом 1")
        // Password rules: 7 characters, 17 characters, non-Latin letters, and a space.
        listOf(
            "short12" to "Не меньше 8 символов.",
            "a".repeat(17) to "Не больше 16 символов.",
            "пароль12" to "Латиница, цифры и знаки без пробелов.",
            "with space" to "Латиница, цифры и знаки без пробелов.",
        ).forEach { (value, error) ->
            password.performTextReplacement(value); shows(error); save.assertIsNotEnabled()
        }
        // The visibility toggle flips its content description.
        compose.onNodeWithContentDescription("Показать пароль").performClick()
        compose.onNodeWithContentDescription("Скрыть пароль").assertExists()
        password.performTextReplacement("secret-12")
        save.performScrollTo().assertIsEnabled().performClick()
        waitFor("Параметры сохранены. Раздача еще не подключена.")
        // After saving, the unchanged draft cannot be saved again.
        save.assertIsNotEnabled()
        // The saved pair is read back through WifiSettingsStore.
        assertEquals(WifiSettings("Дом 1", "secret-12"), WifiSettingsStore(app).load())
        // A changed draft is unsaved again.
        name.performTextReplacement("Дом 2")
        shows("Сохрани имя сети и пароль."); save.assertIsEnabled()
    }

    @Test
    fun themeMenuAndKeepScreenOnAreStoredInPreferences() {
        // Theme is stored as theme and the switch as keep_screen_on_sharing in the settings
        // preferences.
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        gear()
        shows("Системная")
        tap("Тема")
        listOf("Системная", "Светлая", "Темная").forEach { menuItem(it).assertExists() }
        menuItem("Темная").performClick()
        compose.onNode(isPopup()).assertDoesNotExist()
        shows("Темная")
        assertEquals("dark", prefs.getString("theme", null))
        // The switch carries the same text as the settings marker, so isToggleable picks the
        // switch itself.
        val keep = compose.onNode(hasText(settings) and isToggleable())
        keep.performScrollTo().assertIsOff().performClick().assertIsOn()
        assertTrue(prefs.getBoolean("keep_screen_on_sharing", false))
        // Both are read back from preferences when the activity starts again.
        compose.activityRule.scenario.recreate()
        shows("Темная")
        keep.assertIsOn()
    }

    @Test
    fun licensesShowANoticeInPages() {
        val file = "Android Jetpack and Kotlin.txt"
        val text = app.assets.open("licenses/$file").bufferedReader().use { it.readText() }
        // Pages are counted in code points, not chars, so a surrogate pair counts once.
        val points = text.codePointCount(0, text.length)
        // Ceiling division by 8 000: 12 500 code points give (12 500 + 7 999) / 8 000 = 2 pages.
        val pages = (points + 7_999) / 8_000
        // The notice must span at least two pages for the paging to be tested.
        assertTrue(pages >= 2)
        gear(); tap("Лицензии")
        // Every asset in licenses appears by its name without .txt.
        app.assets.list("licenses")!!.forEach { shows(it.removeSuffix(".txt")) }
        tap(file.removeSuffix(".txt"))
        waitFor("1 / $pages")
        // The first page shows exactly the first 8 000 code points.
        shows(text.substring(0, text.offsetByCodePoints(0, 8_000)))
        // Two nodes carry this text; the second is the pager's previous button.
        val previous = compose.onAllNodesWithText("Назад")[1]
        val next = compose.onNodeWithText("Дальше")
        previous.assertIsNotEnabled()
        // Next is clicked once per remaining page, ending on the last.
        repeat(pages - 1) { next.performScrollTo().performClick() }
        shows("$pages / $pages")
        // The last page holds the rest after the first pages - 1 full pages of 8 000 code points.
        shows(text.substring(text.offsetByCodePoints(0, (pages - 1) * 8_000)))
        next.assertIsNotEnabled()
        previous.performScrollTo().performClick()
        shows("${pages - 1} / $pages")
        // The first "Назад" returns to the list, the top-bar arrow to settings.
        compose.onAllNodesWithText("Назад")[0].performScrollTo().performClick()
        shows(licenses)
        arrowBack(); shows(settings)
    }
}
