/*
 * Runs a scripted session against the real MainActivity and PlaybackService, with AppHost acting
 * as the system. Each script line keeps only its text before #, trimmed, and blank lines are
 * skipped. Each remaining line names a command and an argument; command performs it on the current
 * activity, the host or a media controller. It returns one output line, which run prints, and then
 * 100 ms pass. At the end the service and any media controller are released.
 */
package one.pivinko.radio

import android.app.Notification
import java.io.File
import one.pivinko.radio.playback.PlaybackStatus
import one.pivinko.radio.playback.PlaybackStatusRepository
import one.pivinko.radio.playback.PlaybackTelemetry
import one.pivinko.radio.playback.PlaybackTelemetryRepository
import one.pivinko.radio.playback.VerifiedBufferStatusRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the real app under Robolectric, its host here, and runs the commands of the file that
 * -Drun.script names, one a line (README). Not a test: the normal test run leaves it out (pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class RadioRun {
    /**
     * Declared before activity, so the host's init has already turned the network on when launch
     * runs.
     */
    private val host = AppHost()
    private var activity = launch()

    /**
     * setup drives the activity through create, start and resume, so the Compose screen exists on
     * return.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun run() {
        val script = File(requireNotNull(System.getProperty("run.script")) { "Give the commands with -Drun.script=FILE" })
        script.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("[run] $line: ${command(line)}")
            // A frame's worth of time, so the screen shows what the command did before the next one.
            host.passTime(100)
        }
        host.destroyService()
    }

    private fun command(line: String): String {
        // The name is everything before the first space and the argument is the trimmed rest. A
        // line with no space, such as screen, gets an empty argument.
        val name = line.substringBefore(' ')
        val argument = line.substringAfter(' ', "").trim()
        // The activity is read afresh for each command because restart replaces it.
        val screen = activity.get()
        return when (name) {
            "wait" -> {
                // Seconds may be fractional: wait 1.5 passes 1500 ms; a non-number throws.
                host.passTime((argument.toDouble() * 1_000).toLong())
                "waited $argument s"
            }
            "click" -> if (AppHost.click(screen, argument)) "clicked" else "no control \"$argument\""
            "slide" -> {
                // The label may contain spaces; only the last word is the value. Example: slide
                // Hlasitost 0.5 gives label Hlasitost and value 0.5.
                val label = argument.substringBeforeLast(' ')
                val value = argument.substringAfterLast(' ').toFloat()
                if (AppHost.slide(screen, label, value)) "set to $value" else "no slider \"$label\""
            }
            "screen" -> (AppHost.texts(screen) + notification()).joinToString(" | ")
            "network" -> {
                // Any argument other than on takes the network offline.
                host.network(on = argument == "on")
                "network $argument"
            }
            "controller" -> {
                // The controller is built once and reused until destroyService releases it.
                val controller = host.controller()
                // An unknown action returns from command at once, so nothing is sent.
                when (argument) {
                    "next" -> controller.seekToNext()
                    "previous" -> controller.seekToPrevious()
                    "play" -> controller.play()
                    "pause" -> controller.pause()
                    else -> return "unknown controller command \"$argument\""
                }
                "sent $argument"
            }
            "restart" -> {
                // The process ends: activity and service go, and so does what the process held in memory.
                activity.pause().stop().destroy()
                // Clearing these shared repositories stands for the memory a new process would
                // start without.
                host.destroyService()
                PlaybackStatusRepository.update(PlaybackStatus())
                PlaybackTelemetryRepository.update(PlaybackTelemetry())
                VerifiedBufferStatusRepository.clear()
                activity = launch()
                "restarted"
            }
            else -> "unknown command"
        }
    }

    private fun notification(): List<String> {
        val shadow = host.service?.let { shadowOf(it) } ?: return emptyList()
        // A notification is listed only while the service stays in the foreground.
        val notification = shadow.lastForegroundNotification?.takeUnless { shadow.isForegroundStopped } ?: return emptyList()
        return listOf(
            "notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} · " +
                "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}",
        )
    }
}
