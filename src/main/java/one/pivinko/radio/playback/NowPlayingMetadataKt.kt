@file:JvmName("NowPlayingMetadataKt")

package one.pivinko.radio.playback

/**
 * Shown as artist and album, and never accepted as a track title.
 */
internal const val PLAY2_BRAND = "Pivinko Play 2.0"
