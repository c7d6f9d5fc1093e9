package cz.brirevex.whittle.core.sync.account

/**
 * Google Play page where the user manages their subscriptions.
 */
internal const val PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"
