/*
 * Robolectric tests that drive HomeActivity end to end against an HTTP test server, whose answers
 * map holds the JSON served for each path. Each test points SERVER_URL at that server, clears the
 * response cache and starts the activity. It then waits for the list to fill and checks views,
 * request counts, started intents, dialogs and toasts. Helpers find the list, a widget's view by
 * type, the drawer fragment's view and the bottom sheet. The 4000dp-tall screen lets more of the
 * list lay out at once.
 */
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.*
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapters.ProductWidgetAdapter
import com.hannesdorfmann.adapterdelegates4.paging.PagedListDelegationAdapter
import com.qualaro.model.AppConstants
import com.qualaro.robin.activity.*
import com.sthsweet.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import utils.CacheUtils
import widgets.WidgetItem
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class HomeTest {
    /**
     * Path to response body; tests may change it before or during a run.
     */
    private val answers = mutableMapOf<String, String>()
    @get:Rule val server = stubServer(answers)
    /**
     * Not yet created; start() calls setup, which runs onCreate, onStart and onResume.
     */
    private val controller = Robolectric.buildActivity(HomeActivity::class.java)
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        AppConstants.SERVER_URL = server.url("/").toString()
        // CacheUtils is a process-wide object, so answers cached by one test would otherwise reach
        // the next.
        CacheUtils.clear()
    }

    /**
     * Replaces the home config with the given widget JSON strings and a named bgColor, pink.
     * settings defaults to an empty object.
     */
    private fun home(vararg widgets: String, settings: String = "{}") {
        answers["apps/sthsweet.json"] = """{"settings":$settings,"pages":{"home":{"bgColor":"pink","widgets":[${widgets.joinToString()}]}}}"""
    }

    private fun start() {
        controller.setup()
        // Waits until the list shows at least one child.
        idleUntil { list().childCount > 0 }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun shown() = texts(list())
    private fun swipe() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    /**
     * currentList!! fails if no PagedList has been submitted yet.
     */
    private fun items() = (list().adapter as PagedListDelegationAdapter<WidgetItem>).currentList!!
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("TAG")
    /**
     * The drawer's fragment is the one created with drawer=true, as refreshDrawer does.
     */
    private fun drawer() = activity.supportFragmentManager.fragments.first { it.arguments?.getBoolean("drawer") == true }.requireView()

    private fun widget(type: String, position: Int = -1): View {
        // Finds the first item of the type, then child 0 of its holder's box, which is the view
        // the delegate made. position then picks a child inside that view, such as a product cell.
        val view = (list().findViewHolderForAdapterPosition(items().indexOfFirst { it.type == type })!!.itemView as ViewGroup).getChildAt(0)
        return if (position < 0) view else (view as ViewGroup).getChildAt(position)
    }

    private fun pull() {
        swipe().isRefreshing = true
        // Setting isRefreshing does not notify the listener, so the private mListener field is
        // read by reflection and called directly.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun waitToSee(text: String) {
        idleUntil { text in shown() }
        // Fails the test if waiting ended without the text appearing.
        assertTrue(text in shown())
    }

    @Test
    fun startShowsEveryWidgetKindOfTheFetchedHomePage() {
        start()
        assertEquals(0xFFFFF8E1.toInt(), (list().background as ColorDrawable).color)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shimmerFrameLayout).visibility)
        assertTrue(shown().containsAll(listOf("Welcome to Sth Sweet", "Cakes", "Sugar cookie", "Shop now", "Fresh every day",
            "See the sale  ›", "Join our newsletter", "Baking video", "from $10.00")))
        // Hours match one or more digits because the countdown does not wrap them.
        assertTrue(Regex("Sale ends in \\d+:\\d\\d:\\d\\d").matches((widget("countdown") as TextView).text))
        assertEquals(8, widget("spacer").height)
        // The video delegate keeps its ExoPlayer in the view's tag, so the media item is read from
        // there.
        assertTrue((widget("video").tag as ExoPlayer).currentMediaItem!!.localConfiguration!!.uri.path == "/video/intro.mp4")
    }

    @Test
    fun nextPagesLoadUntilTheServerSaysNoMore() {
        start()
        // Reaching the end makes the PagedList load the next page.
        list().scrollToPosition(items().size - 1)
        waitToSee("More for you")
        // One request for the app config and one for the single further page.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun scheduleSettingsAndOddWidgetsFollowTheirRules() {
        // One hour in milliseconds.
        val hour = 3600000
        val now = System.currentTimeMillis()
        val text = { text: String, fields: String -> """{"type":"text","text":"$text", $fields}""" }
        // Cases: before starts in an hour, inside is running, after has ended, odd has a
        // non-numeric start, and off is hidden. "1" is not an object, no type has isShow "maybe",
        // and soon starts in two seconds. The test expects inside, odd, no type and soon to show.
        home(text("before", """"widgetStarttime":"${now + hour}""""),
            text("inside", """"widgetStarttime":"${now - hour}","widgetEndtime":"${now + hour}""""),
            text("after", """"widgetEndtime":"${now - hour}""""), text("odd", """"widgetStarttime":"soon""""),
            text("off", """"isShow":false"""), "1", """{"text":"no type","isShow":"maybe"}""",
            text("soon", """"widgetStarttime":"${now + 2000}""""),
            settings = """{"disablePullToRefresh":true}""")
        start()
        // Advances the main looper by a second per check until soon's start has passed and four
        // texts show.
        idleUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); shown().size == 4 }
        assertEquals(listOf("inside", "odd", "no type", "soon"), shown())
        // A hidden widget keeps its slot in the list at zero height.
        assertEquals(0, list().getChildAt(4).height)
        assertNull(list().background)
        // disablePullToRefresh in settings must turn the swipe gesture off.
        assertFalse(swipe().isEnabled)
    }

    @Test
    fun drawerShowsItsPageWhoseWebActionOpensTheBrowserAndTabsShowTheirPages() {
        start()
        assertEquals(listOf("Menu", "Sale  ›", "Our website  ›"), texts(drawer()))
        (drawer().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(2) as ViewGroup).getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.intent.action.VIEW https://example.com/", intent.action + " " + intent.dataString)
        // Item id 1 is the second tab, because resetTabs uses each tab's index as its id.
        HomeActivity.bottomNavigation.selectedItemId = 1
        waitToSee("Sale, page 1")
        assertEquals("sale", HomeActivity.currentBottomTabPage)
        // Pull-to-refresh must be off on a tab's page.
        assertFalse(swipe().isEnabled)
    }

    @Test
    fun refreshThatFailsOrLacksNetworkFreesTheScreenAndRetryShowsTheNewConfig() {
        start()
        // Free means the spinner has stopped and the second bottom tab is enabled again.
        val free = { !swipe().isRefreshing && HomeActivity.bottomNavigation.menu.getItem(1).isEnabled }
        // Appending x/ sends every request to paths the server does not answer, so the refresh
        // fails.
        AppConstants.SERVER_URL += "x/"
        pull()
        idleUntil(condition = free)
        assertTrue(free())
        // Rerunning setUp restores the server URL and empties the cache before the new config is
        // stored.
        setUp()
        home("""{"type":"text","text":"Fresh config"}""")
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        pull()
        // Without a network the refresh must end at once, with no waiting.
        assertTrue(free())
        shadowOf(manager).setActiveNetworkInfo(network)
        // Button -1 is DialogInterface.BUTTON_POSITIVE, the retry button that showNoInternet adds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        waitToSee("Fresh config")
        assertEquals(listOf("Fresh config"), shown())
        // The new home has no bottom bar, so tabs must be inactive.
        assertFalse(HomeActivity.isBottomTabsActive)
    }

    @Test
    fun refreshToHomeWithBottomBarRestarts() {
        start()
        pull()
        // Refreshing a home that shows a bottom bar must finish this activity and start
        // HomeActivity again.
        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun productTapShowsItsVariantsOrTheErrorToast() {
        start()
        // Tapping the second product cell must end in the generic error toast; tapping the first
        // must open the variant sheet.
        widget("product", 1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast())
        widget("product", 0).performClick()
        idleUntil { sheet() != null }
        // Sheet rows: the name, then each variant as title, two spaces, price.
        assertEquals(listOf("Chocolate cake", "Small  $10.00", "Large  $16.00"), texts(sheet()!!.requireView()))
    }

    @Test
    fun actionToPageOpensItInDynamicActivity() {
        start()
        widget("action").performClick()
        // Starts DynamicActivity from the intent the action launched, which carries the
        // page_handle extra.
        val dynamic = Robolectric.buildActivity(DynamicActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idleUntil { "Sale, page 1" in texts(dynamic.window.decorView) }
        assertTrue("Sale, page 1" in texts(dynamic.window.decorView))
    }

    @Test
    fun playersFollowTheScreenAndAddOnsReload() {
        start()
        val grid = widget("productGrid") as RecyclerView
        // player!! requires the second grid cell to be a video cell.
        val player = (grid.getChildViewHolder(grid.getChildAt(1)) as ProductWidgetAdapter.Holder).player!!.getPlayer()
        // Edits the live JSON of the html item; only a rebind can show the change.
        items().first { it.type == "html" }.widgetData.json.put("html", "Changed")
        // Pausing must stop the grid player's playback, and resuming must restart it muted and
        // rebind the list.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        waitToSee("Changed")
        assertTrue(player.playWhenReady && player.volume == 0f)
    }
}
