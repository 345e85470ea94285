/*
 * Wraps a Media3 player so that previous and next move through a fixed station list instead of the
 * player's own playlist. Navigation commands are offered whenever the list is non-empty. A
 * previous or next request reads the current station from the supplied function, picks a neighbour
 * through StationNavigationPolicy, and passes it to the navigation callback; the delegate is never
 * asked to seek. Each added listener is wrapped so that it sees the facade's metadata and command
 * set, and an identity map links each caller's listener to its wrapper so that removal can find
 * it.
 */
package one.pivinko.radio.playback

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import one.pivinko.radio.hls.PlaybackStation
import java.util.IdentityHashMap

internal class StationNavigationPlayer(
    player: Player,
    stations: List<PlaybackStation>,
    private val currentStation: () -> PlaybackStation?,
    private val onNavigate: (PlaybackStation) -> Unit
) : ForwardingPlayer(player) {
    /**
     * toList copies the list once at construction, so later changes to the caller's list do not
     * affect navigation.
     */
    private val catalog = stations.toList()
    /**
     * Keyed by object identity, so listeners that are equal but distinct each keep their own
     * wrapper; maps the caller's listener to the CatalogListener registered on the delegate.
     */
    private val listeners = IdentityHashMap<Player.Listener, Player.Listener>()

    /**
     * Starts from the delegate's commands, then adds the four navigation commands when the catalog
     * has stations and removes them when it is empty, whatever the delegate reports for them.
     */
    override fun getAvailableCommands(): Player.Commands =
        StationNavigationPolicy.commands(super.getAvailableCommands(), catalog.isNotEmpty())

    /**
     * Kept consistent with getAvailableCommands: availability of navigation commands depends only
     * on the catalog, never on the delegate.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        if (command in StationNavigationPolicy.navigationCommands) {
            catalog.isNotEmpty()
        } else {
            super.isCommandAvailable(command)
        }

    override fun getMediaMetadata(): MediaMetadata {
        val delegateMetadata = super.getMediaMetadata()
        // Delegate metadata with a title or station is used as is; otherwise the current item's
        // metadata wins, and the delegate's value is returned only when there is no current item.
        if (delegateMetadata.title != null || delegateMetadata.station != null) return delegateMetadata
        return currentMediaItem?.mediaMetadata ?: delegateMetadata
    }

    /**
     * True for any non-empty catalog because selection wraps around at both ends.
     */
    override fun hasPreviousMediaItem(): Boolean = catalog.isNotEmpty()

    override fun hasNextMediaItem(): Boolean = catalog.isNotEmpty()

    /**
     * Both previous variants step by station and never call the delegate, so seekToPrevious does
     * not restart the current stream.
     */
    override fun seekToPreviousMediaItem() = navigate(-1)

    override fun seekToPrevious() = navigate(-1)

    override fun seekToNextMediaItem() = navigate(1)

    override fun seekToNext() = navigate(1)

    override fun addListener(listener: Player.Listener) {
        // The wrapper records the facade's command set at this moment as its baseline for later
        // change events.
        val wrapped = CatalogListener(this, listener)
        listeners[listener] = wrapped
        super.addListener(wrapped)
    }

    override fun removeListener(listener: Player.Listener) {
        // Unknown listeners are passed to the delegate unchanged.
        super.removeListener(listeners.remove(listener) ?: listener)
    }

    private fun navigate(direction: Int) {
        val current = currentStation()
        // With stations A, B, C and current B, direction -1 yields A; with an unknown current id,
        // -1 yields C. In a one-station catalog the result equals the current station, so the
        // callback is skipped.
        val target = StationNavigationPolicy.select(catalog, current?.id, direction) ?: return
        if (target.id != current?.id) onNavigate(target)
    }

    /**
     * Reports events as if the facade sent them: metadata and commands are re-read from the
     * facade, and onEvents passes the facade as the player.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private class CatalogListener(
        private val facade: StationNavigationPlayer,
        private val listener: Player.Listener
    ) : Player.Listener {
        /**
         * Set by onAvailableCommandsChanged and read by the next onEvents. This relies on Media3
         * delivering the individual callbacks before the batched onEvents call.
         */
        private var commandSetChanged = false
        private var lastCommands = facade.availableCommands

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Ignores the delegate's argument and sends the facade's metadata, so the fallback in
            // getMediaMetadata also applies to change events.
            listener.onMediaMetadataChanged(facade.mediaMetadata)
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            val facadeCommands = facade.availableCommands
            // A delegate change that touches only navigation commands leaves the facade's set
            // equal to the baseline, so it is swallowed here.
            commandSetChanged = facadeCommands != lastCommands
            if (commandSetChanged) {
                lastCommands = facadeCommands
                listener.onAvailableCommandsChanged(facadeCommands)
            }
        }

        // Hides the commands-changed event when the facade's command set did not change.
        override fun onEvents(player: Player, events: Player.Events) {
            if (!events.contains(Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
                listener.onEvents(facade, events)
                return
            }
            if (commandSetChanged) {
                listener.onEvents(facade, events)
            } else {
                // Example: the events {commands changed, playback state} become {playback state}.
                // If commands changed was the only flag, reduced is empty and no onEvents call is
                // made.
                val reduced = FlagSet.Builder().apply {
                    for (index in 0 until events.size()) {
                        val event = events[index]
                        if (event != Player.EVENT_AVAILABLE_COMMANDS_CHANGED) add(event)
                    }
                }.build()
                if (reduced.size() > 0) listener.onEvents(facade, Player.Events(reduced))
            }
            // Reset so that a later batch with no fresh commands callback is not treated as a
            // change.
            commandSetChanged = false
        }

        // Every other callback reaches the listener unchanged.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = listener.onTimelineChanged(timeline, reason)
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = listener.onMediaItemTransition(mediaItem, reason)
        override fun onTracksChanged(tracks: Tracks) = listener.onTracksChanged(tracks)
        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = listener.onPlaylistMetadataChanged(mediaMetadata)
        override fun onIsLoadingChanged(isLoading: Boolean) = listener.onIsLoadingChanged(isLoading)
        override fun onLoadingChanged(isLoading: Boolean) = listener.onLoadingChanged(isLoading)
        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) =
            listener.onTrackSelectionParametersChanged(parameters)
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) =
            listener.onPlayerStateChanged(playWhenReady, playbackState)
        override fun onPlaybackStateChanged(playbackState: Int) = listener.onPlaybackStateChanged(playbackState)
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = listener.onPlayWhenReadyChanged(playWhenReady, reason)
        override fun onPlaybackSuppressionReasonChanged(reason: Int) = listener.onPlaybackSuppressionReasonChanged(reason)
        override fun onIsPlayingChanged(isPlaying: Boolean) = listener.onIsPlayingChanged(isPlaying)
        override fun onRepeatModeChanged(repeatMode: Int) = listener.onRepeatModeChanged(repeatMode)
        override fun onShuffleModeEnabledChanged(enabled: Boolean) = listener.onShuffleModeEnabledChanged(enabled)
        override fun onPlayerError(error: PlaybackException) = listener.onPlayerError(error)
        override fun onPlayerErrorChanged(error: PlaybackException?) = listener.onPlayerErrorChanged(error)
        override fun onPositionDiscontinuity(reason: Int) = listener.onPositionDiscontinuity(reason)
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) =
            listener.onPositionDiscontinuity(oldPosition, newPosition, reason)
        override fun onPlaybackParametersChanged(parameters: PlaybackParameters) = listener.onPlaybackParametersChanged(parameters)
        override fun onSeekBackIncrementChanged(incrementMs: Long) = listener.onSeekBackIncrementChanged(incrementMs)
        override fun onSeekForwardIncrementChanged(incrementMs: Long) = listener.onSeekForwardIncrementChanged(incrementMs)
        override fun onMaxSeekToPreviousPositionChanged(positionMs: Long) = listener.onMaxSeekToPreviousPositionChanged(positionMs)
        override fun onAudioSessionIdChanged(audioSessionId: Int) = listener.onAudioSessionIdChanged(audioSessionId)
        override fun onAudioAttributesChanged(attributes: AudioAttributes) = listener.onAudioAttributesChanged(attributes)
        override fun onVolumeChanged(volume: Float) = listener.onVolumeChanged(volume)
        override fun onSkipSilenceEnabledChanged(enabled: Boolean) = listener.onSkipSilenceEnabledChanged(enabled)
        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = listener.onDeviceInfoChanged(deviceInfo)
        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = listener.onDeviceVolumeChanged(volume, muted)
        override fun onVideoSizeChanged(videoSize: VideoSize) = listener.onVideoSizeChanged(videoSize)
        override fun onSurfaceSizeChanged(width: Int, height: Int) = listener.onSurfaceSizeChanged(width, height)
        override fun onRenderedFirstFrame() = listener.onRenderedFirstFrame()
        override fun onCues(cues: List<Cue>) = listener.onCues(cues)
        override fun onCues(cueGroup: CueGroup) = listener.onCues(cueGroup)
        override fun onMetadata(metadata: Metadata) = listener.onMetadata(metadata)
    }
}
