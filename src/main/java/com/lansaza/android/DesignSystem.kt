/*
 * Defines the app's look and its shared building blocks: a light and dark color scheme, a
 * typography set on one bundled font family, and the rows, cards, buttons, fields and dialog that
 * screens are assembled from. The composables read colors and text styles back through
 * MaterialTheme, so they match this design only under a MaterialTheme built from appColors and
 * appTypography. SettingsSection, CardBlock and MetricRow all wrap content in SettingsGroup's
 * bordered surface, and PreferenceRow can hand its subtitle to StableText, which reserves the
 * height of the tallest variant so changing text does not move the layout. The top-level message
 * lists are computed when this file's properties are first initialized, so setupMessage and
 * accountCopy run at that point, once per entry.
 */
package com.lansaza.android

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog

/**
 * Raw preparation status texts. setupMessage matches five of these six verbatim; the first is not
 * matched and gets the fallback text. Editing a string here without editing the matching branch in
 * setupMessage also sends it to the fallback.
 */
val PreparationMessages = listOf(
    "Включи беспроводную отладку, затем выполни сопряжение.",
    "Проверяем доступ",
    "Сопряжение готово. Теперь проверь доступ.",
    "Права и методы найдены. Создание сети еще не проверено.",
    "Эта прошивка не предоставила все необходимые возможности.",
    "Проверка отменена",
)

/**
 * Each raw text is turned into its user-facing form. The extra appended entry also goes through
 * setupMessage's else branch, so the list has seven entries and the fallback text appears twice:
 * once from the first raw message and once from the extra entry.
 */
val SetupMessages = (PreparationMessages + "").map(::setupMessage)

/**
 * One title and description pair per AccountPhase in preview mode, so READY gives the
 * active-subscription text. The last pair comes from a default AccountUi with preview off, so its
 * text depends on AccountUi's defaults.
 */
val AccountCopies = AccountPhase.entries.map {
    accountCopy(AccountUi(phase = it), true)
} + accountCopy(AccountUi(), false)

/**
 * Fixed error texts shown to the user. The list only groups them and applies no mapping.
 */
val ErrorMessages = listOf(
    "Не удалось подтвердить остановку раздачи. Сохрани отчет.",
    "Выключи точку доступа Wi-Fi в настройках Android. Дождись выключения и снова нажми Подключиться.",
    "Не удалось прочитать профиль. Нужен файл AWG .conf.",
    "Введи порт и шестизначный код из настроек Android.",
    "Введи порт подключения из настроек беспроводной отладки.",
    "Не удалось подготовить телефон. Проверь код, порт и беспроводную отладку.",
    "Проверка не завершилась вовремя. Проверь беспроводную отладку и порт.",
    "Не удалось получить настройки подключения. Сохрани отчет для диагностики.",
)

/**
 * Fixed status texts for the Wi-Fi settings form, grouped in one list.
 */
val WifiFormMessages = listOf(
    "Раздача работает. Введи эти данные на консоли.",
    "Параметры сохранены. Раздача еще не подключена.",
    "Сохрани имя сети и пароль.",
    "Не удалось прочитать параметры сети.",
    "Не удалось сохранить параметры сети.",
)

/**
 * Starts from Material3's stock dark or light scheme and overrides most roles with six shared
 * tones, so many roles share one value. For example, every container role uses tint, and both
 * outline roles use line. Roles not named in copy keep the stock values. inversePrimary is the
 * same in both modes.
 */
fun appColors(dark: Boolean): ColorScheme {
    val base = if (dark) Color(0xFF1C1D20) else Color(0xFFF8F9FB)
    val white = if (dark) Color(0xFF24262B) else Color.White
    val ink = if (dark) Color(0xFFF0F0F2) else Color(0xFF24252A)
    val muted = if (dark) Color(0xFFA9ADB6) else Color(0xFF69707B)
    val line = if (dark) Color(0xFF35373E) else Color(0xFFE1E3E8)
    val tint = if (dark) Color(0xFF383B42) else Color(0xFFECEEF2)
    return (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = if (dark) Color(0xFFFF986E) else Color(0xFFB94316),
        onPrimary = if (dark) Color(0xFF25170F) else Color.White,
        primaryContainer = tint,
        onPrimaryContainer = ink,
        inversePrimary = Color(0xFFF76B32),
        secondary = ink,
        onSecondary = white,
        secondaryContainer = tint,
        onSecondaryContainer = ink,
        tertiary = muted,
        onTertiary = white,
        tertiaryContainer = tint,
        onTertiaryContainer = ink,
        background = base,
        onBackground = ink,
        surface = white,
        onSurface = ink,
        surfaceVariant = tint,
        onSurfaceVariant = muted,
        surfaceTint = Color.Transparent,
        inverseSurface = ink,
        inverseOnSurface = white,
        error = if (dark) Color(0xFFFFB4AB) else Color(0xFFA73526),
        outline = line,
        outlineVariant = line,
        surfaceBright = white,
        surfaceDim = base,
        surfaceContainer = white,
        surfaceContainerHigh = tint,
        surfaceContainerHighest = tint,
        surfaceContainerLow = white,
        surfaceContainerLowest = base,
    )
}

@Composable
fun appTypography(): Typography {
    // Remembered so the FontFamily object is not rebuilt on every recomposition. Only these three
    // weights are bundled.
    val family = remember {
        FontFamily(
            Font(R.font.geologica_regular, FontWeight.Normal),
            Font(R.font.geologica_medium, FontWeight.Medium),
            Font(R.font.geologica_semibold, FontWeight.SemiBold),
        )
    }
    // Every style turns off font synthesis. A weight other than the three bundled ones is
    // therefore drawn with the closest bundled file and is not artificially emboldened.
    fun style(
        size: Int,
        line: Int,
        weight: FontWeight = FontWeight.Normal,
    ) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontSynthesis = FontSynthesis.None,
        fontFamily = family,
        lineHeight = line.sp,
    )
    // Sizes and line heights are in sp, for example style(16, 24) gives 16sp text on a 24sp line.
    // titleMedium and titleSmall are identical, and labelSmall uses the normal weight, unlike the
    // other labels.
    return Typography(
        displayLarge = style(40, 48),
        displayMedium = style(36, 44),
        displaySmall = style(32, 40),
        headlineLarge = style(28, 36, FontWeight.Medium),
        headlineMedium = style(24, 32, FontWeight.Medium),
        headlineSmall = style(22, 28, FontWeight.Medium),
        titleLarge = style(20, 28, FontWeight.Medium),
        titleMedium = style(16, 24, FontWeight.Medium),
        titleSmall = style(16, 24, FontWeight.Medium),
        bodyLarge = style(16, 24),
        bodyMedium = style(14, 20),
        bodySmall = style(12, 18),
        labelLarge = style(14, 20, FontWeight.Medium),
        labelMedium = style(12, 16, FontWeight.Medium),
        labelSmall = style(11, 16),
    )
}

/**
 * Draws a drawable resource at a fixed 24dp. A null description marks the icon as decorative for
 * accessibility.
 */
@Composable
fun AppIcon(resource: Int, description: String?) {
    Icon(
        painter = painterResource(resource),
        contentDescription = description,
        modifier = Modifier.size(24.dp),
    )
}

/**
 * Rounded, bordered card with no inner padding. Rows placed in it supply their own padding, so
 * dividers and click ripples reach the card's edges.
 */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) { Column(content = content) }
}

/**
 * The title gets a 16dp start padding so it lines up with the start padding of the rows inside the
 * group.
 */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            title,
            Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        SettingsGroup(content)
    }
}

/**
 * Divider indented 16dp on both sides, used to separate rows inside a SettingsGroup without
 * touching the border.
 */
@Composable
fun InsetDivider() = HorizontalDivider(
    modifier = Modifier.padding(horizontal = 16.dp),
    color = MaterialTheme.colorScheme.outline,
)

/**
 * A settings list row: optional icon, a title with an optional subtitle and status line, then a
 * trailing slot. A custom trailing composable replaces the chevron. The chevron appears only when
 * the row is clickable and showChevron is true. Passing subtitleVariants switches the subtitle to
 * StableText, which ignores subtitleMaxLines and reserves the tallest variant's height.
 */
@Composable
fun PreferenceRow(
    title: String,
    subtitle: String? = null,
    status: String? = null,
    warning: Boolean = false,
    icon: Int? = null,
    showChevron: Boolean = true,
    subtitleVariants: List<String>? = null,
    subtitleMaxLines: Int = 1,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable comes before padding, so the padded area is part of the click target and the
    // ripple covers the whole row. The minimum height checks only for null, so an empty subtitle
    // still gets the taller 76dp row but draws no text. The 8dp end padding plus the chevron's own
    // 8dp puts the chevron 16dp from the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
            .heightIn(min = if (subtitle == null) 56.dp else 76.dp)
            .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon != null) AppIcon(icon, null)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (!subtitle.isNullOrEmpty()) {
                if (subtitleVariants == null) Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = subtitleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                ) else StableText(
                    subtitle,
                    subtitleVariants,
                    MaterialTheme.typography.bodyMedium,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    false,
                )
            }
            // When warning is true, the status line uses the error color. Otherwise it uses the
            // muted tone.
            if (status != null) Text(
                status,
                style = MaterialTheme.typography.bodySmall,
                color = if (warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (trailing != null) trailing()
        else if (onClick != null && showChevron) Icon(
            painterResource(R.drawable.ic_chevron),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Label and value on one line, each cut to one line with an ellipsis.
 */
@Composable
fun ValueRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The weights 1 and 1.2 give the value about 55 percent (1.2 / 2.2) of the width left
        // after the 16dp gap. The value is right-aligned.
        Text(
            value,
            Modifier.weight(1.2f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Only "dark" and "light" are recognized. Any other input, including an unknown or empty setting,
 * is shown as the system option.
 */
fun themeLabel(theme: String) = when (theme) {
    "dark" -> "Темная"
    "light" -> "Светлая"
    else -> "Системная"
}

/**
 * Only READY gets the verified label. Every other Preparation value shows the generic settings
 * label.
 */
fun preparationLabel(preparation: Preparation) = when (preparation) {
    Preparation.READY -> "Доступ проверен"
    else -> "Настройки доступа"
}

/**
 * A SettingsGroup whose content gets 16dp of padding and 12dp between children. This suits
 * free-form blocks, unlike the edge-to-edge rows.
 */
@Composable
fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    SettingsGroup { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
}

/**
 * Full-width primary button, at least 48dp tall. Its colors are fixed values, not scheme roles, so
 * it looks the same in light and dark. The disabled colors still come from ButtonDefaults.
 */
@Composable
fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFF76B32),
            contentColor = Color(0xFF25170F),
        ),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Outlined counterpart of Action with the same size and shape. Its text and border colors come
 * from the scheme, so it follows the theme.
 */
@Composable
fun Secondary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Numeric-only input: each change is filtered to digits before onChange sees it, so pasting "12
 * 34" reports "1234". The keyboard type alone would not stop other characters. No length limit is
 * applied here. With secret set, digits are masked and the numeric password keyboard is requested.
 */
@Composable
fun Field(label: String, value: String, secret: Boolean = false, enabled: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        { onChange(it.filter(Char::isDigit)) },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.NumberPassword else KeyboardType.Number,
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
        ),
    )
}

/**
 * A row of equal-width metric columns, each a small label over a value. labels and values must
 * have the same size, otherwise require throws IllegalArgumentException. By default each label
 * gets a fresh MetricValue.
 */
@Composable
fun MetricRow(labels: List<String>, values: List<MetricValue> = labels.map { MetricValue() }) {
    require(labels.size == values.size)
    SettingsGroup {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A vertical divider goes before every column except the first, so n labels produce n
            // minus 1 dividers.
            labels.forEachIndexed { i, label ->
                if (i > 0) VerticalDivider(
                    Modifier.height(40.dp),
                    color = MaterialTheme.colorScheme.outline,
                )
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    val value = values[i]
                    // The unit is joined with a no-break space so the number and unit never split.
                    // For example, text 12 with unit MB becomes "12 MB" on one line. A blank unit
                    // adds nothing.
                    val text = value.text + if (value.unit.isBlank()) "" else "\u00A0${value.unit}"
                    val mono = FontFamily(Font(R.font.geist_mono))
                    // Auto-sizing tries sizes from 18sp down to 12sp in 1sp steps and keeps the
                    // largest that fits on one unwrapped line. Text still too wide at 12sp is
                    // clipped.
                    BasicText(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        style = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontFamily = mono,
                            textAlign = TextAlign.Center,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(12.sp, 18.sp, 1.sp),
                    )
                }
            }
        }
    }
}

/**
 * Modal dialog with a title row, a close button and scrollable content. Tapping outside, pressing
 * back and the close button all call the same dismiss.
 */
@Composable
fun AppDialog(title: String, dismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = dismiss) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // heightIn comes before verticalScroll so the scroll container is bounded: on an
            // 800dp-tall screen the dialog is at most 640dp, and longer content scrolls. Padding
            // comes after the scroll, so it scrolls along with the content.
            Column(
                Modifier
                    .heightIn(
                        max = (
                            LocalConfiguration.current.screenHeightDp * 0.80f
                            ).dp,
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The 48dp size keeps a full-size touch target around the 24dp close icon.
                    IconButton(
                        onClick = dismiss,
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть")
                    }
                }
                content()
            }
        }
    }
}

/**
 * Text whose height is fixed to the tallest of [variants] at the current width,
 * so switching between them does not move the surrounding layout.
 */
@Composable
fun StableText(
    text: String,
    variants: List<String>,
    style: TextStyle,
    color: Color = MaterialTheme.colorScheme.onSurface,
    announce: Boolean = false,
) {
    // BoxWithConstraints supplies maxWidth, the width every variant is measured against.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.roundToPx() }
        val measurer = rememberTextMeasurer()
        // Recomputed only when width, style, density, font scale or the variant list change. Each
        // variant is measured at that width and the largest height is kept. An empty variants list
        // makes maxOf throw NoSuchElementException.
        val heightPx = remember(widthPx, style, density.density, density.fontScale, variants) {
            variants.maxOf {
                measurer.measure(
                    AnnotatedString(it),
                    style,
                    constraints = Constraints(maxWidth = widthPx),
                ).size.height
            }
        }
        // Text longer than every variant is taller than the reserved height. It stays inside that
        // height and can be scrolled.
        val scrollState = rememberScrollState()
        // When the text changes, the scroll position returns to the top so the new text starts at
        // its first line.
        LaunchedEffect(text) { scrollState.scrollTo(0) }
        Text(
            text,
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { heightPx.toDp() })
                .verticalScroll(scrollState)
                .then(
                    if (announce) {
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                    } else {
                        Modifier
                    },
                ),
            color = color,
            style = style,
        )
    }
}

/**
 * Turns raw preparation texts into setup-screen wording by exact string match. Any difference,
 * even in punctuation or spacing, falls to the generic text in the else branch.
 */
fun setupMessage(message: String): String = when (message) {
    "Эта прошивка не предоставила все необходимые возможности." ->
        "Android не предоставил доступ к раздаче. Сохрани отчет для поддержки."
    "Проверяем доступ" -> "Подключаемся к Android."
    "Проверка отменена" -> "Настройка отменена."
    "Сопряжение готово. Теперь проверь доступ." ->
        "Связь с Android установлена. Заверши последний шаг."
    "Права и методы найдены. Создание сети еще не проверено." ->
        "Доступ получен. Запусти подключение с главного экрана."
    else -> "Для раздачи нужен доступ к настройкам Android."
}

/** Title and description for the account state; [preview] shows the ready state as an active subscription. */
fun accountCopy(account: AccountUi, preview: Boolean): Pair<String, String> = when (account.phase) {
    // The when has no else and is used as a value, so it must cover every AccountPhase. Adding a
    // phase fails to compile until a branch is added here.
    AccountPhase.SIGNED_OUT -> "Войди на portal.example" to
        "Вернись в приложение после входа. Настройки загрузятся автоматически."
    AccountPhase.OPENING -> "Готовим вход" to "Сейчас откроется страница входа."
    AccountPhase.WAITING -> "Заверши вход в браузере" to
        "Затем вернись в приложение. Повторный вход не нужен."
    AccountPhase.LOADING_PROFILE -> "Вход выполнен" to "Получаем настройки подключения."
    // The shorter loaded-settings text appears only outside preview and when the subscription is
    // not ACTIVE. In preview, READY always reads as an active subscription.
    AccountPhase.READY -> "Вход выполнен" to
        if (!preview && account.subscription != Subscription.ACTIVE) {
            "Настройки подключения загружены."
        } else {
            "Подписка активна. Настройки загружены."
        }
    AccountPhase.INACTIVE -> "Подписка не активна" to "Продли ее в личном кабинете."
    AccountPhase.FAILED -> "Не удалось завершить подключение" to "Проверь интернет и попробуй еще раз."
    AccountPhase.AVAILABLE -> "Вход выполнен" to
        "Настрой раздачу и нажми Подключиться на главном экране."
    AccountPhase.PAUSED -> "Подключение приостановлено" to
        "Нажми Подключиться, чтобы вернуть доступ этому устройству."
    AccountPhase.CONFLICT -> "Нужно войти заново" to "Выйди из аккаунта и снова выполни вход."
    AccountPhase.EXPIRED -> "Время входа истекло" to "Начни вход заново."
}

/**
 * Network name and password fields for the Wi-Fi settings. The caller owns value and revealed and
 * receives each edit through onName, onPassword and onReveal. When enabled is false the fields are
 * read-only instead of disabled, so they keep their normal look and their text can still be
 * selected.
 */
@Composable
fun WifiSettingsFields(
    value: WifiSettings,
    revealed: Boolean,
    enabled: Boolean,
    onName: (String) -> Unit,
    onPassword: (String) -> Unit,
    onReveal: () -> Unit,
) {
    // Both checks come from WifiSettingsRules and run on every recomposition, so messages follow
    // each keystroke.
    val nameError = WifiSettingsRules.nameError(value.name)
    val passwordError = WifiSettingsRules.passwordError(value.password)
    // Both hint lines are fixed at exactly two lines, so switching between hint and error text
    // does not change the fields' height.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = value.name,
            onValueChange = onName,
            modifier = Modifier.fillMaxWidth(),
            readOnly = !enabled,
            label = { Text("Имя сети") },
            supportingText = {
                Text(
                    nameError ?: "До 16 символов.",
                    color = if (nameError != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                    minLines = 2,
                    maxLines = 2,
                )
            },
            isError = nameError != null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        OutlinedTextField(
            value = value.password,
            onValueChange = onPassword,
            modifier = Modifier.fillMaxWidth(),
            readOnly = !enabled,
            label = { Text("Пароль") },
            supportingText = {
                val shownError = if (value.password.isNotEmpty()) passwordError else null
                Text(
                    shownError ?: "8-16 символов: латиница, цифры и знаки.",
                    color = if (shownError != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                    minLines = 2,
                    maxLines = 2,
                )
            },
            isError = value.password.isNotEmpty() && passwordError != null,
            singleLine = true,
            visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrectEnabled = false,
            ),
            trailingIcon = {
                IconButton(onClick = onReveal) {
                    // The button only reports the tap through onReveal. Its spoken description
                    // switches with the caller's revealed value.
                    AppIcon(
                        R.drawable.ic_eye,
                        if (revealed) "Скрыть пароль" else "Показать пароль",
                    )
                }
            },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
    }
}
