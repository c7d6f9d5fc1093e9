package cz.brirevex.whittle.core.sync.vault

/** A vault call failed on the server; [error] is the server's code or `http_<status>`. */
class VaultApiException(val error: String, message: String) : Exception(message)
