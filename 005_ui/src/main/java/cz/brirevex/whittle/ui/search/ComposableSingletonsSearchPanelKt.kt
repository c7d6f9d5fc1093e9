package cz.brirevex.whittle.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.search_clear
import cz.brirevex.whittle.ui.resources.search_close
import cz.brirevex.whittle.ui.resources.search_placeholder
import org.jetbrains.compose.resources.stringResource

/**
 * Each slot is a lambda held once in this object, so every use gets the same instance rather than
 * a new one per recomposition. The strings are read through stringResource inside the lambda, so
 * they resolve at composition time.
 */
public object ComposableSingletonsSearchPanelKt {
  // Placeholder text of the search field.
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
      text = stringResource(Res.string.search_placeholder),
    )
  }

  // Back arrow that closes the search panel.
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(Res.string.search_close),
    )
  }

  // Icon that clears the query.
  internal val clearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = stringResource(Res.string.search_clear),
    )
  }
}
