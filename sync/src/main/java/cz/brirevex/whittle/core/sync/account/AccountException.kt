package cz.brirevex.whittle.core.sync.account

/** Obvyklé neúspěchy účtových volání (chybový payload v textu). */
class AccountException(message: String) : Exception(message)
