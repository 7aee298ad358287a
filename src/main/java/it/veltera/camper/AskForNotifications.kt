package it.veltera.camper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import it.veltera.camper.access.AccessState
import it.veltera.camper.notify.NotificationMemoryStore

/**
 * Asks for the notification permission at most once, while the device is awaiting
 * confirmation, awaiting approval or approved. Nothing is asked when the permission
 * is already granted or was asked before.
 */
@Composable
internal fun AskForNotifications(
    access: AccessState,
    memory: NotificationMemoryStore,
) {
    // POST_NOTIFICATIONS is runtime-only from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val useful = access is AccessState.AwaitingConfirmation ||
        access is AccessState.AwaitingApproval ||
        access == AccessState.Approved
    val context = LocalContext.current
    // Must be registered during composition, not inside the effect; the result is ignored.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // Restarts only when useful flips, not when the state moves between the three useful states.
    LaunchedEffect(useful) {
        if (!useful || memory.permissionAsked()) return@LaunchedEffect
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Not recorded as asked, so a later revoke can still lead to one request.
        if (granted) return@LaunchedEffect
        // Recorded before launching, so a dismissed dialog is never shown again.
        memory.setPermissionAsked()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
