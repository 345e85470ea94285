package one.pivinko.radio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.RadioServer

/**
 * The host's part for tests and RadioRun: time passes on the main looper together with real time,
 * and the Compose screen is read and driven through its semantics tree.
 */
object AppHost {
    /** The stand-in server from stubs/ at BuildConfig.PLAY2_BASE_URL. */
    fun startServer(): RadioServer = RadioServer(URI(BuildConfig.PLAY2_BASE_URL).port, Path.of("stubs/stations.tsv"))

    /** The main looper's clock runs in small steps while real time passes, so threads keep up. */
    fun passTime(ms: Long, stepMs: Long = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(stepMs)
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
