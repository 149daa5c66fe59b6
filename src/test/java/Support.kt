/*
 * Test helpers: one drives Robolectric's main looper until a condition holds, one starts a
 * MockWebServer that serves given answers or stubs/data files, and one gathers the visible texts
 * of a view tree.
 */
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.*
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Always makes at least one looper pass, even with zero millis. The 20 ms sleep between passes
 * gives background threads time to post results.
 */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}

/** Answers as stubs/Server.java does, with the given answers first. */
fun stubServer(answers: Map<String, String>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            // For example, "/pages?handle=h&page=2" becomes "pages_h_2.json", since values are
            // joined in parameter order and names are dropped.
            val name = url.encodedPath.drop(1) + url.queryParameterNames.joinToString("") { "_" + url.queryParameter(it) } + ".json"
            // Given answers win over files, and a name found in neither gets 404.
            val body = answers[name] ?: File("stubs/data", name).takeIf { it.exists() }?.readText()
            return body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }
}

/**
 * Walks the tree depth-first, so a non-visible group hides its whole subtree and empty texts are
 * dropped.
 */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
