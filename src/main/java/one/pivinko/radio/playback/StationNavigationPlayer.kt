package one.pivinko.radio.playback

import androidx.media3.common.FlagSet
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import one.pivinko.radio.hls.PlaybackStation
import java.util.IdentityHashMap

/**
 * Wraps a player so previous and next step through a fixed station catalog, wrapping at both ends,
 * instead of the delegate's playlist. Listeners see this facade's commands and metadata.
 */
internal class StationNavigationPlayer(
    player: Player,
    stations: List<PlaybackStation>,
    private val currentStation: () -> PlaybackStation?,
    private val onNavigate: (PlaybackStation) -> Unit
) : ForwardingPlayer(player) {
    /**
     * Copied once, so later changes to the caller's list do not reach navigation.
     */
    private val catalog = stations.toList()
    /**
     * Maps each caller listener to its wrapper by identity, so removeListener unregisters that
     * exact wrapper even when listeners compare equal.
     */
    private val listeners = IdentityHashMap<Player.Listener, Player.Listener>()

    override fun getAvailableCommands(): Player.Commands =
        StationNavigationPolicy.commands(super.getAvailableCommands(), catalog.isNotEmpty())

    override fun isCommandAvailable(command: Int): Boolean =
        if (command in StationNavigationPolicy.navigationCommands) {
            catalog.isNotEmpty()
        } else {
            super.isCommandAvailable(command)
        }

    override fun getMediaMetadata(): MediaMetadata {
        val delegateMetadata = super.getMediaMetadata()
        // A delegate title or station wins; otherwise the current item's metadata is used.
        if (delegateMetadata.title != null || delegateMetadata.station != null) return delegateMetadata
        return currentMediaItem?.mediaMetadata ?: delegateMetadata
    }

    /**
     * Navigation wraps around, so a previous and a next station exist whenever the catalog has
     * any.
     */
    override fun hasPreviousMediaItem(): Boolean = catalog.isNotEmpty()

    override fun hasNextMediaItem(): Boolean = catalog.isNotEmpty()

    override fun seekToPreviousMediaItem() = navigate(-1)

    override fun seekToPrevious() = navigate(-1)

    override fun seekToNextMediaItem() = navigate(1)

    override fun seekToNext() = navigate(1)

    override fun addListener(listener: Player.Listener) {
        val wrapped = CatalogListener(this, listener)
        listeners[listener] = wrapped
        super.addListener(wrapped)
    }

    override fun removeListener(listener: Player.Listener) {
        // A listener that was never wrapped here is passed through unchanged.
        super.removeListener(listeners.remove(listener) ?: listener)
    }

    private fun navigate(direction: Int) {
        val current = currentStation()
        val target = StationNavigationPolicy.select(catalog, current?.id, direction) ?: return
        // With one station, or when the wrap lands on the current one, onNavigate is not called.
        if (target.id != current?.id) onNavigate(target)
    }

    private class CatalogListener(
        private val facade: StationNavigationPlayer,
        private val listener: Player.Listener
    ) : Player.Listener {
        /**
         * Set by onAvailableCommandsChanged and read by the onEvents that Media3 delivers after it
         * in the same batch.
         */
        private var commandSetChanged = false
        private var lastCommands = facade.availableCommands

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            listener.onMediaMetadataChanged(facade.mediaMetadata)
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            val facadeCommands = facade.availableCommands
            // The delegate may change navigation commands that are overridden here, leaving the
            // facade set the same.
            commandSetChanged = facadeCommands != lastCommands
            if (commandSetChanged) {
                lastCommands = facadeCommands
                listener.onAvailableCommandsChanged(facadeCommands)
            }
        }

        // Hides the commands-changed event when the facade's command set did not change.
        override fun onEvents(player: Player, events: Player.Events) {
            if (!events.contains(Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
                // The facade is passed so the listener reads the overridden commands and metadata.
                listener.onEvents(facade, events)
                return
            }
            if (commandSetChanged) {
                listener.onEvents(facade, events)
            } else {
                // Drops only the commands event. Other events pass, and an empty batch is not
                // delivered.
                val reduced = FlagSet.Builder().apply {
                    for (index in 0 until events.size()) {
                        val event = events[index]
                        if (event != Player.EVENT_AVAILABLE_COMMANDS_CHANGED) add(event)
                    }
                }.build()
                if (reduced.size() > 0) listener.onEvents(facade, Player.Events(reduced))
            }
            // Reset so the flag cannot carry into the next batch.
            commandSetChanged = false
        }
    }
}
