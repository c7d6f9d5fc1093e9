package cz.brirevex.whittle.core.sync.client

/**
 * A client's identity on one server connection: its [info], the [serverUrl] it targets and its
 * [updateState].
 */
class ClientIdentity(
    val info: ClientInfo,
    val serverUrl: String,
    val updateState: ClientUpdateState,
)
