package one.pivinko.radio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import one.pivinko.radio.playback.PlaybackService
import one.pivinko.radio.storage.BufferIndexDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubs.RadioServer

/**
 * The system's part for tests and RadioRun, and no more: one real PlaybackService gets every intent
 * that the app starts and is destroyed when it stops itself; the device is online unless told
 * otherwise; time passes on the main looper together with real time; the Compose screen is read
 * and driven through its semantics tree.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private var running: ServiceController<PlaybackService>? = null
    private var lastStartId = 0
    private var mediaController: MediaController? = null

    init {
        network(on = true)
    }

    val service: PlaybackService? get() = running?.get()

    /** The main looper's clock runs in small steps while real time passes, so threads keep up. */
    fun passTime(ms: Long, stepMs: Long = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(stepMs)
            deliverServiceIntents()
            left -= stepMs
        }
    }

    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            passTime(50)
        }
    }

    /** Intents from startService and startForegroundService, each with a new start id. */
    fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            startedService().withIntent(intent).startCommand(0, ++lastStartId)
        }
        val shadow = running?.let { shadowOf(it.get()) } ?: return
        if (!shadow.isStoppedBySelf) return
        // stopSelf() leaves the id at 0; stopSelf(id) stops only with the newest id.
        if (shadow.stopSelfId == 0 || shadow.stopSelfId == lastStartId) {
            destroyService()
        } else {
            ReflectionHelpers.setField(shadow, "selfStopped", false)
            ReflectionHelpers.setField(shadow, "stopSelfId", 0)
        }
    }

    fun startedService(): ServiceController<PlaybackService> =
        running ?: Robolectric.buildService(PlaybackService::class.java).create().also {
            running = it
            lastStartId = 0
        }

    fun destroyService() {
        mediaController?.release()
        mediaController = null
        // Room 2.6 deadlocks when it is closed while another thread is still opening it, so any
        // open finishes here first.
        running?.let { ReflectionHelpers.getField<BufferIndexDatabase>(it.get(), "database").openHelper.writableDatabase }
        running?.destroy()
        running = null
    }

    /** A controller on the running service's session, as the system's media controls bind to it. */
    fun controller(): MediaController {
        mediaController?.let { return it }
        val component = ComponentName(app, PlaybackService::class.java)
        val binder = startedService().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        waitUntil("the media controller") { future.isDone }
        return future.get().also { mediaController = it }
    }

    /** The active network gains or loses INTERNET and VALIDATED, and the callbacks are told. */
    fun network(on: Boolean) {
        val network = connectivity.activeNetwork ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    companion object {
        /** The stand-in server from stubs/ at BuildConfig.PLAY2_BASE_URL. */
        fun startServer(): RadioServer = RadioServer(URI(BuildConfig.PLAY2_BASE_URL).port, Path.of("stubs/stations.tsv"))

        fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }

        fun click(activity: Activity, text: String): Boolean {
            val action = find(activity, text) { it.config.getOrNull(SemanticsActions.OnClick) } ?: return false
            action.action?.invoke()
            return true
        }

        fun slide(activity: Activity, label: String, value: Float): Boolean {
            val action = find(activity, label) { it.config.getOrNull(SemanticsActions.SetProgress) } ?: return false
            action.action?.invoke(value)
            return true
        }

        private fun <T> find(activity: Activity, text: String, action: (SemanticsNode) -> T?): T? =
            nodes(activity).firstNotNullOfOrNull { node ->
                val labels = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                if (text in labels) action(node) else null
            }

        /** The merged tree, top to bottom; a button's node holds its text and its click. */
        private fun nodes(activity: Activity): List<SemanticsNode> {
            val root = composeRoot(activity.window.decorView) ?: return emptyList()
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            return walk(root.semanticsOwner.rootSemanticsNode)
        }

        private fun composeRoot(view: View): ViewRootForTest? {
            if (view is ViewRootForTest) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
            return null
        }
    }
}
