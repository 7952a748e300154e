/*
 * Sets up a single-activity Compose app. The activity draws edge to edge and hosts ZalvanoApp,
 * which wraps AppRoot in a dark theme. AppRoot gets the repository from the application and starts
 * navigation at splash. From there it routes to home or auth, and it shows the bottom bar only on
 * the three tab routes. Two effects run once: one loads the sprite setting into SpriteState, and
 * the other resets navigation to auth whenever the repository reports an invalidated session. The
 * floating sprite and the chat overlay sit above the NavHost in the outer Box and share the
 * showChat and chatFromSprite flags.
 */
package com.zalvano.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalvano.app.data.AppRepository
import com.zalvano.app.ui.auth.AuthScreen
import com.zalvano.app.ui.chat.ChatScreen
import com.zalvano.app.ui.components.BottomNavBar
import com.zalvano.app.ui.components.FloatingSprite
import com.zalvano.app.ui.components.SpriteState
import com.zalvano.app.ui.home.HomeScreen
import com.zalvano.app.ui.leaderboard.LeaderboardScreen
import com.zalvano.app.ui.profile.ProfileScreen
import com.zalvano.app.ui.settings.SettingsScreen
import com.zalvano.app.ui.splash.SplashScreen

/**
 * 单 Activity 入口，承载整个 Compose 应用。
 *
 * `enableEdgeToEdge()` 让内容延伸到状态栏/导航栏之下。
 */
class MainActivity : ComponentActivity() {

    /**
     * Edge-to-edge is enabled before setContent, so content lies under the system bars; AppRoot
     * adds status bar padding everywhere except on splash.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ZalvanoApp() }
    }
}

/** The app's MaterialTheme (dark, green accents) around [AppRoot]. */
@Composable
fun ZalvanoApp() {
    // Colours not listed here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF26D6A3),
            onPrimary = Color(0xFF050807),
            primaryContainer = Color(0xFF0B5B46),
            onPrimaryContainer = Color(0xFFD5FFE7),
            secondary = Color(0xFFE6A23C),
            surface = Color(0xFF101A17),
            surfaceVariant = Color(0xFF1C2A26),
            error = Color(0xFFF87171),
        )
    ) { AppRoot() }
}

/**
 * The route must equal a composable() route in the NavHost. The two icons are passed to
 * BottomNavBar as a pair.
 */
private data class TabItem(
    val route: String,
    val label: String,
    val selected: androidx.compose.ui.graphics.vector.ImageVector,
    val unselected: androidx.compose.ui.graphics.vector.ImageVector,
)

@Composable
fun rememberRepository(): AppRepository {
    val ctx = LocalContext.current
    /**
     * The cast requires the application class to be ZalvanoApplication; remember keeps one
     * repository instance across recompositions.
     */
    return remember { (ctx.applicationContext as ZalvanoApplication).repository }
}

@Composable
fun AppRoot() {
    val repository = rememberRepository()
    val nav = rememberNavController()
    // Observing the back stack as state makes AppRoot recompose on every navigation; route is null
    // until the first entry exists, which hides both the bottom bar and the sprite.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The tab list is built once per composition and fixes which routes count as tabs.
    val tabs = remember {
        listOf(
            TabItem("home", "首页", Icons.Filled.Home, Icons.Outlined.Home),
            TabItem("board", "排行榜", Icons.Filled.EmojiEvents, Icons.Outlined.EmojiEvents),
            TabItem("profile", "我的", Icons.Filled.Person, Icons.Outlined.Person),
        )
    }
    // With a Unit key this runs only when AppRoot first enters composition, not on recomposition.
    LaunchedEffect(Unit) { SpriteState.update(repository.settings.spriteFloatingEnabled()) }
    // Any invalidated session sends the user back to the login screen with a cleared back stack
    LaunchedEffect(Unit) { repository.authInvalidated.collect { nav.navigate("auth") { popUpTo(0) { inclusive = true } } } }

    // Collecting the flow keeps the sprite's visibility in step with later SpriteState updates.
    val spriteEnabled by SpriteState.enabled.collectAsState()
    // Only the sprite's tap sets these two flags, and closing the chat clears both.
    var showChat by remember { mutableStateOf(false) }
    var chatFromSprite by remember { mutableStateOf(false) }

    // The Scaffold container is transparent, so this gradient shows behind every screen; text with
    // no colour of its own takes the dark scheme's light onBackground.
    Box(modifier = Modifier.fillMaxSize().background(
        Brush.horizontalGradient(listOf(Color(0xFF050807), Color(0xFF0B5B46)))
    )) {
        // Of the Scaffold's content padding only the bottom is applied, to keep content above the
        // bottom bar.
        Scaffold(bottomBar = {
            if (route in tabs.map { it.route }) {
                // Popping to the start destination with saveState and then restoring the target's
                // saved state gives each tab its own back stack. launchSingleTop stops a repeated
                // tap from stacking a second copy of the tab.
                BottomNavBar(
                    current = route,
                    tabs = tabs.map { Triple(it.route, it.label, it.selected to it.unselected) },
                    onTab = { target ->
                        nav.navigate(target) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
                    },
                )
            }
        }, containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) { padding ->
        Box(modifier = Modifier.fillMaxSize()
            .then(if (route == "splash") Modifier else Modifier.statusBarsPadding())
            .padding(bottom = padding.calculateBottomPadding())) {
            // Every route uses a 180 ms fade in and a 120 ms fade out, except settings, which
            // overrides both.
            NavHost(navController = nav, startDestination = "splash",
                enterTransition = { fadeIn(tween(180)) },
                exitTransition = { fadeOut(tween(120)) }) {
                // Splash reports whether the user is logged in and goes to home or auth. Removing
                // splash inclusively means Back cannot return to it.
                composable("splash") { SplashScreen(repository) { loggedIn -> nav.navigate(if (loggedIn) "home" else "auth") { popUpTo("splash") { inclusive = true } } } }
                // On success auth is removed too, so Back from home leaves the app instead of
                // showing login again.
                composable("auth") { AuthScreen { nav.navigate("home") { popUpTo("auth") { inclusive = true } } } }
                composable("home") { HomeScreen() }
                composable("board") { LeaderboardScreen() }
                // The first callback clears the whole back stack before showing auth, just like
                // authInvalidated. The second pushes settings above profile.
                composable("profile") { ProfileScreen({ nav.navigate("auth") { popUpTo(0) { inclusive = true } } }, { nav.navigate("settings") }) }
                // The `{ it }` offset starts the slide one full width to the right. Settings is
                // not a tab route, so the bottom bar hides while it is open.
                composable("settings",
                    enterTransition = { slideInHorizontally(tween(280)) { it } + fadeIn(tween(280)) },
                    exitTransition = { fadeOut(tween(180)) },
                    popEnterTransition = { fadeIn(tween(180)) },
                    popExitTransition = { slideOutHorizontally(tween(240)) { it } + fadeOut(tween(240)) },
                ) { SettingsScreen { nav.popBackStack() } }
            }
        }
    }
        // The sprite is composed only on screens after login, and the spriteEnabled flag then
        // decides whether it is visible.
        if (route != null && route != "splash" && route != "auth") {
            FloatingSprite(visible = spriteEnabled) { chatFromSprite = true; showChat = true }
        }
        // Drawn after the Scaffold in the same Box, the chat covers every screen until its close
        // callback resets both flags.
        if (showChat) {
            ChatScreen(fromSprite = chatFromSprite) { showChat = false; chatFromSprite = false }
        }
    }
}
