package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.new_item
import cz.brirevex.whittle.desktop.resources.new_item_mindmap
import cz.brirevex.whittle.desktop.resources.new_item_note
import cz.brirevex.whittle.desktop.resources.new_item_task
import org.jetbrains.compose.resources.stringResource

// Content of the "new item" button: add icon, label and a dropdown arrow.
internal val newItemButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // Both icons pass a null contentDescription because the label beside them already names the
    // action, so accessibility services skip them instead of announcing them twice.
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = null,
        modifier = Modifier.size(15.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    // Only the font size is taken from labelMedium; other style attributes stay at the Text
    // defaults.
    Text(
        text = stringResource(Res.string.new_item),
        fontSize = MaterialTheme.typography.labelMedium.fontSize
    )
    // The arrow gets 2dp against the 6dp after the add icon, so it sits tight against the label.
    Spacer(modifier = Modifier.width(2.dp))
    Icon(
        imageVector = Icons.Filled.ExpandMore,
        contentDescription = null,
        modifier = Modifier.size(15.dp)
    )
}

/**
 * Each of these top-level lambdas is one shared instance reused wherever it is referenced. The
 * icons here are 16dp, against 15dp in the button.
 */
internal val newTaskLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(Res.string.new_item_task))
}

internal val newTaskIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}

internal val newNoteLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(Res.string.new_item_note))
}

internal val newNoteIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.Description,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}

internal val newMindmapLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(Res.string.new_item_mindmap))
}

internal val newMindmapIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.AccountTree,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
