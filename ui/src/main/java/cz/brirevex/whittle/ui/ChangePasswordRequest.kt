package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

// Hands the entered passwords to the caller's change function.
internal suspend fun changePasswordRequest(
    onChange: suspend (String, String) -> Unit,
    current: MutableState<String>,
    new: MutableState<String>,
) {
    // Order matters: the current password is passed first, then the new one.
    onChange(current.value, new.value)
}
