/*
 * Launches HomeActivity under Robolectric on a very tall screen, lets it run for a fixed time,
 * then prints each laid-out row of its RecyclerView as the row item's type followed by the texts
 * the row shows.
 */
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.paging.PagedListDelegationAdapter
import com.qualaro.robin.activity.HomeActivity
import com.sthsweet.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import widgets.WidgetItem

/** The app's start (README): HomeActivity against the running stubs/Server.java; not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The condition is never true, so this always idles the main looper for the full eight
        // seconds so that responses can arrive and be bound.
        idleUntil(8000) { false }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Throws if the adapter has not been given a list by now.
        val items = (list.adapter as PagedListDelegationAdapter<WidgetItem>).currentList!!
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            // Rows with zero height are skipped, and each remaining view is mapped back to its
            // item by adapter position.
            if (child.height > 0) println(items[list.getChildAdapterPosition(child)]?.type + ": " + texts(child).joinToString(" | "))
        }
    }
}
