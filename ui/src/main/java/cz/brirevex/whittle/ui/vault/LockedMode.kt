package cz.brirevex.whittle.ui.vault

/** The modes of the vault's locked screen. */
enum class LockedMode { PASSWORD, RECOVER, PAIRING }
