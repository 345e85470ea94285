/*
 * Playback lifecycle stages, reported as the phase of PlaybackStatus.
 */
package one.pivinko.radio.playback

enum class PlaybackPhase { STOPPED, SELECTED, BUFFERING, PLAYING, ERROR }
