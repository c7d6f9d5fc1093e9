package cz.brirevex.whittle.core.sync.vault

/** Suspend callback for a candidate string; it ignores the value and does nothing. */
private suspend fun (suspend (String) -> Unit).invoke(candidate: String) {
}
