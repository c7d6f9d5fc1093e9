package cz.brirevex.whittle.core.storage

/** Vlastník účtu. */
data class AccountOwner(
    val uid: String,
    val email: String?,
)
