/*
 * Builds the app's navigation graph, which opens on "startup" and leads to scanner, registration,
 * chat and update screens. One remembered factory, built from the container, creates every
 * screen's view model, and the scanner, registration and chat screens also get the container's
 * settings. Most moves go through navigateAndClear, so each finished step leaves no way back to
 * the screens before it. The update route carries a boolean that decides whether the update screen
 * can be left behind.
 */
package org.jalberix.chat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.jalberix.chat.AppContainer
import org.jalberix.chat.AppViewModelFactory
import org.jalberix.chat.ui.chat.ChatScreen
import org.jalberix.chat.ui.chat.ChatViewModel
import org.jalberix.chat.ui.registration.RegistrationScreen
import org.jalberix.chat.ui.registration.RegistrationViewModel
import org.jalberix.chat.ui.scanner.ScannerScreen
import org.jalberix.chat.ui.scanner.ScannerViewModel
import org.jalberix.chat.ui.startup.StartupScreen
import org.jalberix.chat.ui.startup.StartupViewModel
import org.jalberix.chat.ui.update.UpdateScreen
import org.jalberix.chat.ui.update.UpdateViewModel

@Composable
fun AppNavGraph(container: AppContainer) {
    val navController = rememberNavController()
    // Kept across recompositions so one factory instance serves every viewModel call below.
    val factory = remember { AppViewModelFactory(container) }

    NavHost(navController = navController, startDestination = "startup") {
        composable("startup") {
            val vm: StartupViewModel = viewModel(factory = factory)
            StartupScreen(
                viewModel = vm,
                onProceedToScanner = {
                    navController.navigateAndClear("scanner")
                },
                onGoToUpdate = { required ->
                    if (required) {
                        // A required update wipes the stack, so back cannot return to startup and
                        // skip it.
                        navController.navigateAndClear(Routes.update(true))
                    } else {
                        // An optional update is pushed on top of startup, so back returns there.
                        navController.navigate(Routes.update(false))
                    }
                },
            )
        }

        composable("scanner") {
            val vm: ScannerViewModel = viewModel(factory = factory)
            ScannerScreen(
                viewModel = vm,
                settings = container.settings,
                onCreated = { navController.navigateAndClear("chat") },
                onRegister = { navController.navigateAndClear("registration") },
            )
        }

        composable("registration") {
            val vm: RegistrationViewModel = viewModel(factory = factory)
            RegistrationScreen(
                viewModel = vm,
                settings = container.settings,
                onGoToChat = { navController.navigateAndClear("chat") },
                onSessionExpired = { navController.navigateAndClear("scanner") },
            )
        }

        composable("chat") {
            val vm: ChatViewModel = viewModel(factory = factory)
            ChatScreen(
                viewModel = vm,
                settings = container.settings,
                onSessionExpired = { navController.navigateAndClear("scanner") },
            )
        }

        composable(
            route = "update/{required}",
            arguments = listOf(navArgument("required") { type = NavType.BoolType }),
        ) { entry ->
            val required = entry.arguments?.getBoolean("required") ?: true
            val vm: UpdateViewModel = viewModel(factory = factory)
            UpdateScreen(
                viewModel = vm,
                required = required,
                onPostpone = { navController.navigateAndClear("scanner") },
            )
        }
    }
}

// Navigates to the route and drops the whole back stack.
private fun NavHostController.navigateAndClear(route: String) {
    navigate(route) {
        // Popping up to the graph's own id inclusively removes every entry, so the new route is
        // left as the only one; launchSingleTop then stops a second copy being stacked when that
        // route is already on top.
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
