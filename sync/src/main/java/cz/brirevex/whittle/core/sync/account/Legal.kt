package cz.brirevex.whittle.core.sync.account

/** The version of the legal documents this client presents. */
const val TERMS_VERSION = "1.0"

/**
 * The path after '#' is a fragment, so servers only receive the shared base page.
 */
const val TERMS_URL = "https://www.app-legal.example/#/whittle/terms"
const val PRIVACY_URL = "https://www.app-legal.example/#/whittle/privacy-policy"
