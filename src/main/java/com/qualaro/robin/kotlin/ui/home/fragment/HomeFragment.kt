/*
 * Shows one configured page as a vertical list of widgets, with a delegate for each widget type,
 * and keeps it current through pull-to-refresh and a schedule timer. onViewCreated first builds
 * the view model and adapter in initViewModel. Then resolvePage picks the page from the hosting
 * activity and the fragment arguments, applyPage maps it to widgets, and loadWidgets hands them to
 * HomeViewModel.loadPage. The view model's LiveData feeds the adapter, and its loading callback
 * drives the shimmer and, once no more pages remain, starts a countdown that shows and hides
 * widgets by their start and end times. The refresh re-fetches the app configuration and either
 * restarts HomeActivity or rebuilds the adapter and page in place.
 */
package com.qualaro.robin.kotlin.ui.home.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.forEach
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager
import com.hannesdorfmann.adapterdelegates4.paging.PagedListDelegationAdapter
import com.sthsweet.R
import com.qualaro.model.AppConstants
import com.qualaro.model.AppSettings
import com.qualaro.model.Page
import com.qualaro.model.Product
import com.qualaro.robin.activity.DynamicActivity
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.kotlin.exceptionLogger
import com.qualaro.robin.kotlin.integration.backinstock.VariantsBottomSheetFragment
import adapters.ProductWidgetAdapter
import data.PageRepository
import data.ProductNavigator
import databinding.FragmentHomeBinding
import delegates.ActionDelegate
import delegates.BannerDelegate
import delegates.ButtonDelegate
import delegates.CategoryDelegate
import delegates.CountdownDelegate
import delegates.DefaultDelegate
import delegates.DividerDelegate
import delegates.HtmlDelegate
import delegates.ImageSliderDelegate
import delegates.ProductDelegate
import delegates.ProductGridDelegate
import delegates.ProductVariantDelegate
import delegates.SpacerDelegate
import delegates.TextDelegate
import delegates.VideoDelegate
import factories.ViewModelFactory
import helpers.ColorValidator
import helpers.ScheduleHelper
import helpers.WidgetDiff
import helpers.WidgetMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import media.PlayerItem
import org.json.JSONObject
import utils.AppUtils
import utils.CacheUtils
import utils.NavigationHelper
import viewmodels.HomeViewModel
import widgets.WidgetItem

class HomeFragment : Fragment(), AppUtils.RefreshCallback {
    /**
     * Holds the running schedule timer. It is replaced on every checkSCHWidgets call and cancelled
     * there, in onFinish and in onDestroyView, each time behind an isInitialized check.
     */
    private lateinit var scheduleCountDown: CountDownTimer

    private var refreshing = false
    /**
     * Stays empty unless resolvePage finds a non-empty "page_handle" argument; loadWidgets passes
     * it to the view model's loadPage.
     */
    private var pageHandle = ""
    lateinit var viewModel: HomeViewModel
    lateinit var widgetListAdapter: PagedListDelegationAdapter<WidgetItem>
    lateinit var binding: FragmentHomeBinding
    /**
     * Shared with ProductGridDelegate at adapter creation, so setPlayersPlaying can pause and
     * resume the players that delegate uses. Null entries are skipped.
     */
    private val players = ArrayList<PlayerItem?>()
    /**
     * setPlayersPlaying applies this value on every pause and resume, and nothing here changes it
     * from 0f, so active players are set to volume 0.
     */
    private var volume = 0f

    /**
     * Read only when initViewModel builds the DividerDelegate, so it must be set before
     * onViewCreated to have an effect.
     */
    var previewMode = false

    /**
     * Ticks every second for millisInFuture milliseconds, re-evaluating each scheduled widget's
     * isShow. A zero duration finishes at once, so only onFinish runs.
     */
    private inner class ScheduleCountDownTimer(
        val scheduledList: List<WidgetItem>?,
        val fragment: HomeFragment,
        millisInFuture: Long
    ) : CountDownTimer(millisInFuture, 1000L) {

        /**
         * A widget whose start time is still in the future is hidden, a widget whose end time has
         * passed is hidden, and any other widget is shown. For example, with a start 10 s ahead,
         * the widget stays hidden until the first tick after that moment and then shows until its
         * end time passes. A missing or non-numeric time makes its test false, so a widget with
         * neither time parseable is shown. Widgets whose isShow is null match neither `== true`
         * nor `== false` and are left untouched. The adapter is notified only when a flag actually
         * flips.
         */
        override fun onTick(millisUntilFinished: Long) {
            if (scheduledList != null) {
                for (widget in scheduledList) {
                    if (widget.widgetData?.widgetStarttime?.toLongOrNull()
                            ?.let { ScheduleHelper().isInFuture(it) } == true) {

                        if (widget.widgetData?.isShow == true) {
                            widget.widgetData?.isShow = false
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }

                    } else if (widget.widgetData?.widgetEndtime?.toLongOrNull()
                            ?.let { !ScheduleHelper().isInFuture(it) } == true) {

                        if (widget.widgetData?.isShow == true) {
                            widget.widgetData?.isShow = false
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }

                    } else {
                        if (widget.widgetData?.isShow == false) {
                            widget.widgetData?.isShow = true
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        /**
         * Applies the same rules one last time at the end of the window, so the state at the final
         * instant is kept after ticking stops.
         */
        override fun onFinish() {
            if (scheduledList != null) {
                for (widget in scheduledList) {
                    if (widget.widgetData?.widgetStarttime?.toLongOrNull()
                            ?.let { ScheduleHelper().isInFuture(it) } == true) {

                        if (widget.widgetData?.isShow == true) {
                            widget.widgetData?.isShow = false
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }

                    } else if (widget.widgetData?.widgetEndtime?.toLongOrNull()
                            ?.let { !ScheduleHelper().isInFuture(it) } == true) {

                        if (widget.widgetData?.isShow == true) {
                            widget.widgetData?.isShow = false
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }

                    } else {
                        if (widget.widgetData?.isShow == false) {
                            widget.widgetData?.isShow = true
                            fragment.widgetListAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            // With a zero duration, CountDownTimer.start calls onFinish before checkSCHWidgets has
            // assigned the field. The guard avoids touching an unset lateinit on the first run;
            // otherwise this cancels whichever timer the field holds.
            if (::scheduleCountDown.isInitialized) {
                scheduleCountDown.cancel()
            }
        }
    }

    /**
     * Inflates with the fragment's own layoutInflater and keeps the binding, which every later
     * view access goes through.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * Players are paused before super.onPause, and a failure is only printed so pausing never
     * stops the lifecycle call.
     */
    override fun onPause() {
        try {
            setPlayersPlaying(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        setPlayersPlaying(true)

        // Widgets of these add-on types are reloaded, their content may have changed meanwhile
        CoroutineScope(Dispatchers.Main).launch {
            // The snapshot is null until the first submitList, in which case nothing is reloaded.
            val list = widgetListAdapter.currentList?.snapshot()

            if (list != null) {
                for (i in 0 until list.size) {
                    val data = list[i].widgetData
                    if (data != null && data.addOnType != null) {
                        when (data.addOnType) {
                            // The "Reload" payload reaches the bound delegate through
                            // onBindViewHolder with payloads, so those items are notified rather
                            // than the whole list.
                            2, 11, 13 -> widgetListAdapter.notifyItemChanged(i, "Reload")
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the schedule timer so its ticks no longer notify the adapter after the view is gone.
     */
    override fun onDestroyView() {
        if (::scheduleCountDown.isInitialized) {
            scheduleCountDown.cancel()
        }
        super.onDestroyView()
    }

    /**
     * initViewModel must come before resolvePage, because loadWidgets uses both viewModel and
     * widgetListAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()

        resolvePage()
        setupSwipeRefresh()
    }

    /**
     * ViewModelProvider is scoped to this fragment, so repeated calls (as after a refresh) return
     * the same HomeViewModel, while each call builds a new adapter and attaches it to the list.
     * The adapter is created only when a context is available.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(this, ViewModelFactory()).get(HomeViewModel::class.java)

        val context = context
        if (context != null) {
            // The manager picks the first delegate, in add order, whose type check accepts an
            // item. Reordering these calls can change which delegate renders a widget.
            val delegatesManager = AdapterDelegatesManager<List<WidgetItem>>()
                .addDelegate(ImageSliderDelegate.create(context, activity))
                .addDelegate(TextDelegate.create(activity))
                .addDelegate(SpacerDelegate.create())
                .addDelegate(VideoDelegate.create(activity))
                .addDelegate(CountdownDelegate.create(context, activity))
                .addDelegate(ProductDelegate.create(activity) { product, productWidgetAdapter ->
                    openProduct(product, productWidgetAdapter)
                })
                .addDelegate(ProductGridDelegate.create(context, players, activity))
                .addDelegate(CategoryDelegate.create(context))
                .addDelegate(BannerDelegate.create(context, activity))
                .addDelegate(ButtonDelegate.create(context))
                .addDelegate(DividerDelegate.create(context, previewMode))
                .addDelegate(HtmlDelegate.create(context))
                .addDelegate(DefaultDelegate.create(context))
                .addDelegate(ProductVariantDelegate.create(activity) { product, productWidgetAdapter ->
                    openProduct(product, productWidgetAdapter)
                })
                .addDelegate(ActionDelegate.create(context) { action ->
                    NavigationHelper.openAction(activity, context, action, "")
                })

            // WidgetDiff tells the paged adapter which items are the same or changed when a new
            // list is submitted.
            widgetListAdapter = PagedListDelegationAdapter(delegatesManager, WidgetDiff.create())

            binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.adapter = widgetListAdapter
        }
    }


    /**
     * Loads the full product through ProductNavigator and then opens the variant sheet with it.
     * Nothing happens if the fragment has no context.
     */
    fun openProduct(product: Product, productWidgetAdapter: ProductWidgetAdapter) {
        val context = context
        if (context != null) {
            ProductNavigator.openDetails(product) { detailed ->
                openProductVariants(context, productWidgetAdapter, detailed)
            }
        }
    }


    /**
     * A detailed product without a name counts as a failed load and shows the generic error toast
     * instead. When the fragment has no activity, the sheet is not built and nothing is shown.
     */
    private fun openProductVariants(context: Context, adapter: ProductWidgetAdapter, product: Product) {
        if (!product.name.isNullOrEmpty()) {
            val productVariants = activity?.let {
                VariantsBottomSheetFragment(context, product, it, null, null, adapter)
            }
            productVariants?.show(parentFragmentManager, "TAG")
        } else {
            AppUtils.showToast(context, context.resources.getString(R.string.generic_error_message))
        }
    }

    private fun setupSwipeRefresh() {
        // Refresh is disabled when pull-to-refresh is off while preview mode is on, or when the
        // app settings disable it. For example, PULL_TO_REFRESH_ENABLED false with
        // HAS_PREVIEW_MODE_ENABLED true disables it, but with both false it stays enabled unless
        // disablePullToRefresh is set.
        if ((!AppConstants.PULL_TO_REFRESH_ENABLED && AppConstants.HAS_PREVIEW_MODE_ENABLED) || AppSettings.disablePullToRefresh) {
            binding.swipeRefresh.isEnabled = false
            binding.swipeRefresh.isRefreshing = false
            return
        } else {
            binding.swipeRefresh.isEnabled = true
        }

        // The spinner takes the toolbar content color in dark theme and the primary color
        // otherwise. An empty color leaves the default spinner colors.
        if (AppUtils.isDarkTheme()) {
            if (!AppConstants.TOOLBAR_CONTENT_COLOR.isNullOrEmpty()) {
                binding.swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.TOOLBAR_CONTENT_COLOR)) // sets loader color only
            }
        } else {
            if (!AppConstants.PRIMARY_COLOR.isNullOrEmpty()) {
                binding.swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.PRIMARY_COLOR)) // sets loader color only
            }
        }

        // With bottom tabs, the gesture is enabled only on the home tab, meaning an empty page
        // name or "home" in any case.
        if (HomeActivity.isBottomTabsActive) {
            binding.swipeRefresh.isEnabled = HomeActivity.currentBottomTabPage.isEmpty() ||
                    HomeActivity.currentBottomTabPage.equals("home", ignoreCase = true)
        }

        // On any other tab a pull only ends the spinner; only the home page runs a real refresh.
        if (HomeActivity.currentBottomTabPage.isNotEmpty() && !HomeActivity.currentBottomTabPage.equals("home", ignoreCase = true)) {
            binding.swipeRefresh.setOnRefreshListener { stopRefreshing() }
        } else {
            binding.swipeRefresh.setOnRefreshListener { onRefreshAction() }
        }
    }

    /**
     * Also re-enables every bottom tab, undoing disableMenuItems. Both the success and failure
     * callbacks of the fetch reach here.
     */
    private fun stopRefreshing() {
        binding.swipeRefresh.isRefreshing = false
        HomeActivity.bottomNavigation.menu.forEach { it.isEnabled = true }
    }

    /**
     * The cache is cleared before the fetch starts.
     */
    private fun onRefreshAction() {
        CacheUtils.clear()
        if (HomeActivity.bottomNavigation != null) {
            // Bottom tabs stay disabled while the refresh runs and are enabled again when it ends.
            disableMenuItems()
        }
        refreshData()
    }

    /**
     * Without a network, the spinner stops and a no-internet prompt is shown with this fragment as
     * callback and "Refresh" as its action, which leads back here through onAction. On success,
     * the new configuration is parsed, saved through PageRepository, and the "home" page is read
     * back from it. Any exception thrown while starting the fetch is only printed.
     */
    private fun refreshData() {
        try {
            if (AppUtils.isNetworkAvailable(context)) {
                refreshing = true
                viewModel.fetchAppData(AppConstants.APP_ID,
                    { responseBody ->
                        stopRefreshing()

                        val appSettings = JSONObject(responseBody.string())

                        PageRepository.saveConfig(appSettings, context)
                        val newHomePage = PageRepository.getPage("home")

                        val activity = activity
                        if (activity != null && activity is HomeActivity) {
                            activity.setHomePage(newHomePage)
                            // Checks the page just set on the activity, and reloads the
                            // "home-drawer" page only when drawers are enabled.
                            if (activity.getHomePage().isDrawerEnabled) {
                                activity.setDrawerPage(PageRepository.getPage("home-drawer"))
                                activity.refreshDrawer()
                            }
                            // A home page with a bottom bar restarts the activity with its own
                            // intent, so the tabs are built from the new configuration. Otherwise
                            // the tabs are reset and this fragment rebuilds its adapter and page
                            // in place.
                            if (newHomePage.isShowBottomBar) {
                                activity.finish()
                                activity.startActivity(activity.intent)
                            } else {
                                activity.resetTabs()
                                initViewModel()
                                resolvePage()
                            }
                        }
                    },
                    {
                        stopRefreshing()
                    }
                )
            } else {
                stopRefreshing()
                AppUtils.showNoInternet(activity, this, "Refresh")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Walks the menu by index. A failure is logged without a crash, which can leave some tabs
     * disabled until stopRefreshing runs.
     */
    private fun disableMenuItems() {
        try {
            val size = HomeActivity.bottomNavigation.menu.size()
            for (position in 0 until size) {
                HomeActivity.bottomNavigation.menu.getItem(position).isEnabled = false
            }
        } catch (e: Exception) {
            exceptionLogger.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * The background color is applied to both the root and the list only when ColorValidator
     * accepts it. Without a context the widgets stay null, but loadWidgets is still called so the
     * LiveData observer is registered.
     */
    private fun applyPage(page: Page?) {
        if (page != null) {
            if (ColorValidator.isValidColor(page.bgColor)) {
                binding.rootLayout.setBackgroundColor(Color.parseColor(page.bgColor))
                binding.recyclerView.setBackgroundColor(Color.parseColor(page.bgColor))
            }
            var widgets: List<WidgetItem>? = null
            val context = context
            if (context != null) {
                widgets = WidgetMapper.map(context, page)
            }
            loadWidgets(widgets, page.isHasNextPage)
        }
    }

    /**
     * In HomeActivity, a true "drawer" argument selects the drawer page. Otherwise a non-empty
     * "page_handle" is looked up in PageRepository and also stored in pageHandle, and the home
     * page is used last. For example, arguments with page_handle "sale" make pageHandle "sale" and
     * load that page. In DynamicActivity the activity's own page is used, and under any other
     * activity nothing is applied.
     */
    private fun resolvePage() {
        val activity = activity
        var page: Page? = null

        if (activity != null) {
            if (activity is HomeActivity) {
                val bundle = arguments
                if (bundle != null && bundle.getBoolean("drawer", false)) {
                    page = activity.getDrawerPage()
                } else {
                    val pageHandle = if (bundle != null) bundle.getString("page_handle", AppConstants.EMPTY_STRING) else AppConstants.EMPTY_STRING
                    if (pageHandle != null && pageHandle.isNotEmpty()) {
                        this.pageHandle = pageHandle
                        page = PageRepository.getPage(pageHandle)
                    } else {
                        page = activity.getHomePage()
                    }
                }
                applyPage(page)
            } else if (activity is DynamicActivity) {
                page = activity.getPage()
                applyPage(page)
            }
        }
    }

    /**
     * A null duration becomes 0, in which case the timer runs onFinish right away and the widgets
     * are evaluated only once.
     */
    private fun checkSCHWidgets(scheduledWidgets: List<WidgetItem>?, maxDuration: Long?) {
        if (::scheduleCountDown.isInitialized) {
            scheduleCountDown.cancel()
        }
        scheduleCountDown = ScheduleCountDownTimer(scheduledWidgets, this@HomeFragment, maxDuration ?: 0L).start()
    }

    /**
     * The visibility and the shimmer's loading flag are always set together from the same
     * argument.
     */
    fun showShimmer(isLoading: Boolean) {
        // Show/hide shimmer container
        if (isLoading) {
            binding.shimmerView.visibility = View.VISIBLE
        } else {
            binding.shimmerView.visibility = View.GONE
        }
        binding.shimmerView.setLoading(isLoading)
    }

    /**
     * When the view model reports that no more pages remain, the widgets that have a start or end
     * time are taken from the adapter's current list. The timer then runs from now until the
     * latest of their start and end times. For example, a widget starting in 30 s and another
     * ending in 120 s give a window ending at the 120 s time, ticking once a second.
     */
    private fun loadWidgets(widgets: List<WidgetItem>?, nextPageResults: Boolean) {
        if (widgets != null) {
            val context = context
            if (context != null) {
                viewModel.loadPage(context, widgets, pageHandle, nextPageResults) { hasMore, loading ->
                    showShimmer(loading)
                    if (!loading) {
                        binding.shimmerFrameLayout.visibility = View.GONE
                    }
                    if (!hasMore) {
                        val scheduledWidgets = widgetListAdapter.currentList?.snapshot()?.filter { t ->
                            t.widgetData?.widgetStarttime != null || t.widgetData?.widgetEndtime != null
                        }
                        // A non-numeric time counts as 0 here, as the timer counts it as no limit.
                        val latestStartWidget = scheduledWidgets?.maxByOrNull { i ->
                            i.widgetData?.widgetStarttime?.toLongOrNull() ?: 0L
                        }
                        // An empty schedule list leaves both of these null, so listOfNotNull is
                        // empty and durationBetween receives a null end time.
                        val latestEndWidget = scheduledWidgets?.maxByOrNull { i ->
                            i.widgetData?.widgetEndtime?.toLongOrNull() ?: 0L
                        }

                        // Runs from now until the latest start or end among scheduled widgets.
                        val durationBetween = ScheduleHelper().durationBetween(null, listOfNotNull(
                            latestStartWidget?.widgetData?.widgetStarttime,
                            latestEndWidget?.widgetData?.widgetEndtime
                        ).maxByOrNull { it.toLongOrNull() ?: 0L })

                        // load schedule from SCH widgets
                        checkSCHWidgets(scheduledWidgets, durationBetween)
                    }
                }
            }
        }
        // Each list the view model emits is handed to the adapter, which diffs it against the
        // current one. The observer is tied to the view lifecycle, so it stops with the view.
        lifecycleScope.launch {
            viewModel.getWidgets().observe(viewLifecycleOwner) { widgetItems ->
                widgetListAdapter.submitList(widgetItems)
            }
        }
    }

    /**
     * Only non-null players that report themselves active are switched, and each gets the current
     * volume. Any exception is printed and ignored.
     */
    private fun setPlayersPlaying(playing: Boolean) {
        try {
            if (players.size > 0) {
                for (playerItem in players) {
                    if (playerItem != null && playerItem.isActive()) {
                        playerItem.getPlayer().setPlayWhenReady(playing)
                        playerItem.getPlayer().setVolume(volume)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * "Refresh" is the action passed to showNoInternet in refreshData, so the no-internet prompt's
     * retry runs the fetch again.
     */
    override fun onAction(action: String?) {
        if (action == "Refresh") {
            refreshData()
        }
    }

}
