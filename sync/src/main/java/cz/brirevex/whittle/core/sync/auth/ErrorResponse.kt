package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

/** Firebase's error envelope: `{"error": {"message": "CODE…", …}}`. */
@Serializable
internal data class ErrorResponse(val error: ErrorBody)

@Serializable
internal data class ErrorBody(val message: String)
