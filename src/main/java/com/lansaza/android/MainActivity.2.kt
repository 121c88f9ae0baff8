package com.lansaza.android

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    // Top app bar for the current screen; on the settings screen it is followed by the settings tab row
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainColumn(
        scheme: ColorScheme,
        showTabs: Boolean,
        screen: MutableState<String>,
        onBack: () -> Unit,
        onNavigate: (String) -> Unit,
        currentTab: MutableState<String>,
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Home shows the brand and a settings action; every other screen gets a back arrow
            // instead, so settings is reached only from home.
            TopAppBar(title = {
                    if (screen.value == "home") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The title text beside the icon names the screen, so the icon has no
                            // description of its own.
                            Icon(painter = painterResource(R.drawable.ic_brand), contentDescription = null, modifier = Modifier.size(28.dp))
                            Text("Го катку?", modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleLarge)
                        }
                    } else {
                        // Every screen name not listed here, including unexpected ones, gets the
                        // licenses title.
                        val title = when (screen.value) {
                            "account" -> "Вход в аккаунт"
                            "prepare" -> "Настройка раздачи"
                            "console" -> "Подключение консоли"
                            "settings" -> "Настройки"
                            else -> "Лицензии"
                        }
                        Text(title, style = MaterialTheme.typography.titleLarge)
                    }
                },
                navigationIcon = { if (screen.value != "home") IconButton(onClick = onBack) { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
                actions = { if (screen.value == "home") IconButton(onClick = { onNavigate("settings") }) { Icon(imageVector = Icons.Default.Settings, contentDescription = "Настройки") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scheme.background))
            // The tab row appears only on the settings screen and only when the caller asks for
            // it.
            if (screen.value == "settings" && showTabs) {
                // Any tab value other than "general" puts the indicator on the second tab, while
                // that tab only reports selected for "program".
                PrimaryTabRow(selectedTabIndex = if (currentTab.value != "general") 1 else 0, containerColor = scheme.background, contentColor = scheme.primary) {
                    // Tapping writes into the caller's shared state, so whoever reads currentTab
                    // decides which settings content is shown.
                    Tab(selected = currentTab.value == "general", onClick = { currentTab.value = "general" }, text = { Text("Настройки") }, unselectedContentColor = scheme.onSurfaceVariant)
                    Tab(selected = currentTab.value == "program", onClick = { currentTab.value = "program" }, text = { Text("Главная") }, unselectedContentColor = scheme.onSurfaceVariant)
                }
            }
        }
    }
}
