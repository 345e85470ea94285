package one.pivinko.radio.playback

/**
 * The defaults describe the stopped state with no station, before any update.
 */
internal data class PlaybackStatus(
    val stationId: String? = null,
    val phase: PlaybackPhase = PlaybackPhase.STOPPED,
    val detail: String? = null,
    val stationName: String? = null,
    val trackTitle: String? = null,
)
