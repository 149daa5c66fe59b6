/*
 * Wraps the inflated fragment_home layout and looks up its views once by id. Callers then reach
 * the swipe-refresh layout, the list, the shimmer view and its frame as typed fields. inflate
 * passes no parent, so the root gets no layout params from a container.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sthsweet.R
import widgets.ShimmerView

/** Hand-written binding of res/layout/fragment_home.xml (the Maven build has no view binding). */
class FragmentHomeBinding(val root: FrameLayout) {
    /**
     * The same object as root, under a second name.
     */
    val rootLayout: FrameLayout = root
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val shimmerView: ShimmerView = root.findViewById(R.id.shimmerView)
    val shimmerFrameLayout: View = root.findViewById(R.id.shimmerFrameLayout)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, null, false) as FrameLayout)
    }
}
