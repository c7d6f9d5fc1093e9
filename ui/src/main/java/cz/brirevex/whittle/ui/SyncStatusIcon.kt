/*
 * Maps each SyncStatus to a Material icon with its own content description. OK draws nothing,
 * network and server failures get an error-tinted icon, and an inactive plan gets a muted icon.
 */
package cz.brirevex.whittle.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.SyncDisabled
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.core.sync.SyncStatus

/**
 * A small icon describing why sync is paused - or no icon at all when sync is running fine.
 */
@Composable
fun SyncStatusIcon(status: SyncStatus, modifier: Modifier = Modifier) {
    when (status) {
        // Unit emits nothing, so the modifier goes unused and the caller's layout gets no icon
        // slot.
        SyncStatus.OK -> Unit
        SyncStatus.NO_NETWORK -> Icon(
            Icons.Filled.WifiOff,
            contentDescription = "No network connection",
            modifier = modifier,
            tint = MaterialTheme.colorScheme.error,
        )
        SyncStatus.SERVER_UNREACHABLE -> Icon(
            Icons.Filled.CloudOff,
            contentDescription = "Sync server unreachable",
            modifier = modifier,
            tint = MaterialTheme.colorScheme.error,
        )
        // The onSurfaceVariant tint, unlike the error tint above, shows this pause as a plan state
        // rather than a connection failure.
        SyncStatus.PLAN_INACTIVE -> Icon(
            Icons.Filled.SyncDisabled,
            contentDescription = "Sync paused - no active plan",
            modifier = modifier,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
