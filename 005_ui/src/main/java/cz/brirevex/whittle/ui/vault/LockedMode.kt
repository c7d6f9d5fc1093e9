package cz.brirevex.whittle.ui.vault

/** The modes of the vault's locked screen. */
internal enum class LockedMode { PASSWORD, RECOVER, PAIRING }
