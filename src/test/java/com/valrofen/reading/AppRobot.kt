/*
 * Drives the real app under Robolectric. The companion first prepares process-wide state: the key
 * store, the server address, the Compose dispatcher, the image loader, the recomposer policy and
 * the startup provider. Only then does it build the activity. The instance finds semantics nodes
 * across every Compose root of the window, acts on them through their semantics actions, and
 * advances the main looper between steps. Every action ends with idle, so posted work and frames
 * run before the next query. waitUntil adds real sleeps for requests that are answered on other
 * threads.
 */
package com.valrofen.reading

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.valrofen.reading.Common.requestDomain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.keystore.FakeAndroidKeyStore
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CancellationException

/**
 * Starts the app the way a person would, against the stand-in server, and reads and taps its
 * screen through Compose's semantics tree.
 */
@OptIn(InternalComposeUiApi::class)
class AppRobot(val activity: Activity) {
    companion object {
        /**
         * lazy starts one server for the whole test process; every launch and every test shares
         * it, and nothing here stops it.
         */
        val server: StubServer by lazy { StubServer().start() }

        /** Registers the device stand-ins, points the app at the server and launches [T]. */
        fun <T : Activity> launch(type: Class<T>): AppRobot {
            FakeAndroidKeyStore.install()
            // This is set before the activity is built, so the app's first requests already go to
            // the test server.
            requestDomain = server.baseUrl
            restartComposeDispatcher()
            // Coil decodes covers on its own threads, where Robolectric's native ImageDecoder aborts
            // the JVM; BitmapFactory decodes them instead.
            SingletonImageLoader.setSafe { ImageLoader.Builder(it).imageDecoderEnabled(false).build() }
            // Every window's recomposer is created with NoInfiniteAnimations in its context, so
            // infinite animations in any window, pop-ups included, end at once.
            WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
            // The process start's part, which Robolectric leaves out: the manifest's startup provider
            // sets up ProcessLifecycleOwner, whose ON_START runs the reading timer and the refresh.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.valrofen.reading.androidx-startup")
            return AppRobot(Robolectric.buildActivity(type).setup().get())
        }

        /**
         * Robolectric empties the main looper between tests. A dispatch that Compose's main
         * dispatcher posted just before (a delay ending on another thread) is lost with it, and the
         * dispatcher, which believes it is still scheduled, never runs again: posts it anew.
         */
        private fun restartComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // The callback is a private field read by reflection. The code casts the same object
            // to both Runnable and Choreographer.FrameCallback and posts it both ways, so
            // whichever kind of scheduling the dispatcher awaits is resumed.
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
                .apply { isAccessible = true }.get(dispatcher)
            Handler(Looper.getMainLooper()).post(callback as Runnable)
            dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /**
         * As Compose's own test rule does, ends infinite animations: a pop-up checks its place on
         * every frame, and Robolectric's looper, whose clock moves on to each frame it schedules,
         * would never be idle.
         */
        private object NoInfiniteAnimations : InfiniteAnimationPolicy {
            /**
             * Throwing CancellationException cancels the coroutine that started the infinite
             * operation, as a normal cancellation, instead of failing the test.
             */
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations in tests")
        }

        /** MainActivity after the cover, with the main view ready. */
        fun start(timeoutMs: Long = 15000): AppRobot = launch(MainActivity::class.java).apply { waitForText("主页", timeoutMs) }

        /** Compose roots in the view tree under [view]. */
        fun rootsUnder(view: View): List<ViewRootForTest> =
            listOfNotNull(view as? ViewRootForTest) +
                if (view is ViewGroup) (0 until view.childCount).flatMap { rootsUnder(view.getChildAt(it)) } else emptyList()
    }

    /** Compose roots of the activity's window. */
    fun roots(): List<ViewRootForTest> = rootsUnder(activity.window.decorView)

    /**
     * Collects every unmerged semantics node of every root in pre-order, a parent before its
     * children. A lastOrNull search over this list therefore picks the latest match in that order.
     */
    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all.add(node)
            node.children.forEach { walk(it) }
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * Joins a node's Text values and its EditableText with spaces. A text field thus matches on
     * its input, and a node with neither gives an empty string.
     */
    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text }

    /**
     * Blank strings are dropped, so searches and timeout messages only see visible text.
     */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun hasText(text: String) = texts().any { it.contains(text) }

    /** Lets the main thread run for [millis] of the app's clock, so frames and posted work run. */
    fun idle(millis: Long = 50) {
        // idleFor advances the looper's fake clock and runs whatever falls due, without real time
        // passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the app until [condition] holds, giving background requests real time to answer. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The deadline uses the wall clock because background requests answer in real time. Each
        // round advances 50 ms of app time and sleeps 10 ms of real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen: ${texts()}")
            idle()
            Thread.sleep(10)
        }
        // One more idle after the condition holds lets the work it triggered run before the caller
        // continues.
        idle()
    }

    fun waitForText(text: String, timeoutMs: Long = 15000) = waitUntil("\"$text\"", timeoutMs) { hasText(text) }

    /**
     * Picks the last match in pre-order. With exact, the whole joined text must be equal;
     * otherwise a substring is enough, so 同意 without exact would also match 不同意.
     */
    private fun find(text: String, exact: Boolean): SemanticsNode =
        nodes().lastOrNull { if (exact) it.text() == text else it.text().contains(text) }
            ?: error("no \"$text\" on screen: ${texts()}")

    /** Taps the nearest clickable element that holds [text]; the app runs on only if [thenIdle]. */
    fun click(text: String, exact: Boolean = false, thenIdle: Boolean = true) {
        var node: SemanticsNode? = find(text, exact)
        // The text usually sits in a child of the clickable element, so the search climbs parents
        // until one has OnClick; reaching the root without one ends at null.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick) ?: error("\"$text\" is not clickable")
        // The OnClick lambda is invoked directly rather than through a simulated touch.
        action.action?.invoke()
        // With thenIdle false, the work the click posted stays pending, for callers that must act
        // before it runs.
        if (thenIdle) idle()
    }

    /** Taps the element whose content description is [description]. */
    fun clickDescription(description: String) {
        var node: SemanticsNode? = nodes().lastOrNull {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true
        } ?: error("nothing described as \"$description\"")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: error("\"$description\" is not clickable")
        idle()
    }

    /** Types [value] into the [index]th text field on screen. */
    fun type(index: Int, value: String) {
        // index counts only nodes that have SetText, in pre-order; an index past the end throws
        // IndexOutOfBoundsException.
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Writes a PNG of the screen (needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect; draw renders the decor view into a
        // new bitmap.
        file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
