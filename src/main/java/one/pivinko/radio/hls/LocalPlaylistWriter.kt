/*
 * Builds an HLS playlist file for buffered segments, in one subdirectory per station under root.
 * write sorts the segments and gets the text from render. If the file already holds identical
 * text, write skips the write; otherwise it writes a partial file and renames it over the final
 * one. discardAllExcept deletes every other station directory.
 */
package one.pivinko.radio.hls

import java.io.File
import java.util.Locale
import kotlin.math.ceil
import one.pivinko.radio.storage.BufferSegmentEntity

class LocalPlaylistWriter(
    private val root: File,
) {
    data class Result(
        val file: File,
        val changed: Boolean,
    )

    fun discardAllExcept(stationId: String?) {
        /**
         * A null stationId leaves this null, so every subdirectory is deleted.
         */
        val retainedDirectory = stationId?.let(FileVerifiedPath::safeStationDirectory)
        root.listFiles()
            ?.filter { it.isDirectory && it.name != retainedDirectory }
            ?.forEach { it.deleteRecursively() }
    }

    fun write(segments: List<BufferSegmentEntity>): Result? {
        // Empty input returns null and touches no file.
        if (segments.isEmpty()) return null
        val ordered = segments.sortedWith(
            compareBy<BufferSegmentEntity> { it.sequence }.thenBy { it.discontinuityGeneration },
        )
        // Only the first ordered segment's stationId picks the directory.
        val stationDir = File(root, FileVerifiedPath.safeStationDirectory(ordered.first().stationId)).apply { mkdirs() }
        val finalPlaylist = File(stationDir, "local-index.m3u8")
        val content = render(ordered)
        // Identical content returns changed = false without rewriting the file.
        if (finalPlaylist.isFile && finalPlaylist.readText() == content) {
            return Result(finalPlaylist, changed = false)
        }

        val tempPlaylist = File(stationDir, "local-index.m3u8.partial")
        tempPlaylist.writeText(content)
        // If the rename fails, the partial file is deleted, null is returned and any earlier
        // playlist stays as it was.
        if (!tempPlaylist.renameTo(finalPlaylist)) {
            tempPlaylist.delete()
            return null
        }
        return Result(finalPlaylist, changed = true)
    }

    fun render(segments: List<BufferSegmentEntity>): String {
        require(segments.isNotEmpty())
        val ordered = segments.sortedWith(
            compareBy<BufferSegmentEntity> { it.sequence }.thenBy { it.discontinuityGeneration },
        )
        // Rounds up per segment: 4001 ms gives ceil(4.001) = 5 seconds, with a floor of 1.
        val targetDuration = ordered.maxOf { ceil(it.durationMs / 1_000.0).toLong() }.coerceAtLeast(1L)
        val bufferedDurationMs = ordered.sumOf { it.durationMs }
        // Start point counted back from the end, capped by what is buffered: with 3000 ms buffered
        // and a larger cap, the offset is -3.000.
        val startOffsetMs = bufferedDurationMs.coerceAtMost(LOCAL_PLAYBACK_OFFSET_MS)
        val output = StringBuilder()
        output.appendLine("#EXTM3U")
        output.appendLine("#EXT-X-VERSION:3")
        output.appendLine("#EXT-X-TARGETDURATION:$targetDuration")
        // Locale.US keeps a dot as the decimal separator.
        val formattedOffset = String.format(Locale.US, "%.3f", startOffsetMs / 1_000.0)
        output.appendLine("#EXT-X-START:TIME-OFFSET=-$formattedOffset,PRECISE=YES")
        output.appendLine("#EXT-X-MEDIA-SEQUENCE:${ordered.first().sequence}")
        output.appendLine("#EXT-X-DISCONTINUITY-SEQUENCE:${ordered.first().discontinuityGeneration}")
        // A marker is written only when the generation changes between neighbours, never before
        // the first segment.
        var previousGeneration = ordered.first().discontinuityGeneration
        ordered.forEach { segment ->
            if (segment.discontinuityGeneration != previousGeneration) {
                output.appendLine("#EXT-X-DISCONTINUITY")
                previousGeneration = segment.discontinuityGeneration
            }
            val duration = String.format(Locale.US, "%.3f", segment.durationMs / 1_000.0)
            output.appendLine("#EXTINF:$duration,")
            output.appendLine(File(segment.localPath).toURI().toString())
        }
        return output.toString()
    }
}
