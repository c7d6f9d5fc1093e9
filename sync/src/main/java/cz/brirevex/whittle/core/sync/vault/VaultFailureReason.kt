package cz.brirevex.whittle.core.sync.vault

/** Důvody selhání Vault flow pro UI — VM je mapuje na lokalizovaný řetězec. */
enum class VaultFailureReason {
    /** Zadané heslo / tajemství nepasuje. */
    WRONG_SECRET,

    /** Síťová chyba / nedostupný server. */
    OFFLINE,

    /** Omezení plánu. */
    PLAN,

    /** Je třeba obnovit přihlášení. */
    REAUTHENTICATE,

    /** Odemykání je dočasně zablokované. */
    LOCKED,

    /** Chybí zařízení. */
    NO_DEVICE,

    /** Akce byla zrušena. */
    CANCELLED,

    /**
     * Without an explicit message, a VaultFailure with this reason has message "OTHER", so
     * renaming it changes that text.
     */
    OTHER,
}
