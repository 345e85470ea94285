/*
 * Decides which station previous and next lead to, and which navigation commands a player
 * advertises. select wraps around the ends of the list. The two command helpers make the four
 * navigation commands present exactly when a catalog exists.
 */
package one.pivinko.radio.playback

import androidx.media3.common.Player
import one.pivinko.radio.hls.PlaybackStation

internal object StationNavigationPolicy {
    val navigationCommands: Set<Int> = setOf(
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_NEXT
    )

    fun select(
        stations: List<PlaybackStation>,
        currentStationId: String?,
        direction: Int
    ): PlaybackStation? {
        if (stations.isEmpty()) return null
        val current = stations.indexOfFirst { it.id == currentStationId }
        // A null or unmatched current id starts at the first station going forward, or the last
        // going back.
        if (current < 0) return if (direction >= 0) stations.first() else stations.last()
        val size = stations.size
        // Adding size keeps the sum non-negative for direction -1: index 0 of 3 gives (0 - 1 + 3)
        // % 3 = 2.
        return stations[(current + direction + size) % size]
    }

    /**
     * Set-based form of commands, giving the same result for plain command ids.
     */
    fun commandIds(delegate: Set<Int>, hasCatalog: Boolean): Set<Int> =
        delegate - navigationCommands + if (hasCatalog) navigationCommands else emptySet()

    fun commands(delegate: Player.Commands, hasCatalog: Boolean): Player.Commands =
        delegate.buildUpon().apply {
            navigationCommands.forEach { command ->
                if (hasCatalog) add(command) else remove(command)
            }
        }.build()
}
