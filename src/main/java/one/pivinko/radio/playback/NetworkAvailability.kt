/*
 * Two-state network connectivity flag carried in playback telemetry.
 */
package one.pivinko.radio.playback

enum class NetworkAvailability { ONLINE, OFFLINE }
