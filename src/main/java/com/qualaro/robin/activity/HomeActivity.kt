/*
 * Builds the main screen in code: a drawer whose main column holds a content frame above a bottom
 * navigation bar, plus a 300dp white side panel. On create it applies the saved config, or fetches
 * it from the server and saves it, then shows home. Showing home reads the home and home-drawer
 * pages and rebuilds the bottom tabs from the home page's tabs. It then puts a HomeFragment in the
 * content frame and either fills the drawer or locks it closed. Tab state and the navigation view
 * live in the companion object, shared across instances.
 */
package com.qualaro.robin.activity

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualaro.model.AppConstants
import com.qualaro.model.Page
import com.qualaro.robin.kotlin.ui.home.fragment.HomeFragment
import com.sthsweet.R
import data.PageRepository
import delegates.dp
import org.json.JSONObject
import preferences.PreferenceStore
import rating.RatingPrompt
import utils.AppUtils
import viewmodels.HomeViewModel

class HomeActivity : AppCompatActivity() {
    companion object {
        /**
         * Set from the home page's isShowBottomBar. currentBottomTabPage is "home" while tabs are
         * active, empty when they are not, and the handle of the last tab picked after a
         * selection.
         */
        var isBottomTabsActive = false
        var currentBottomTabPage = ""
        /**
         * Reassigned in every onCreate, so it points at the bar of the most recently created
         * activity.
         */
        lateinit var bottomNavigation: BottomNavigationView
    }

    private var home = Page("home")
    private var drawerContent = Page("home-drawer")
    private lateinit var drawer: DrawerLayout
    /**
     * Ids are generated at runtime because the layout is built in code; show() uses them as
     * fragment containers.
     */
    private val contentId = View.generateViewId()
    private val drawerId = View.generateViewId()

    fun getHomePage() = home
    fun setHomePage(page: Page) { home = page }
    fun getDrawerPage() = drawerContent
    fun setDrawerPage(page: Page) { drawerContent = page }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first because PreferenceStore's lateinit field throws until init has run.
        PreferenceStore.init(applicationContext)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 makes the content frame take all the height the bottom bar
        // leaves.
        column.addView(FrameLayout(this).apply { id = contentId }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        bottomNavigation = BottomNavigationView(this)
        column.addView(bottomNavigation, MATCH_PARENT, WRAP_CONTENT)
        drawer = DrawerLayout(this)
        drawer.addView(column, MATCH_PARENT, MATCH_PARENT)
        drawer.addView(FrameLayout(this).apply { id = drawerId; setBackgroundColor(Color.WHITE) },
            DrawerLayout.LayoutParams(dp(300), MATCH_PARENT, Gravity.START))
        setContentView(drawer)
        RatingPrompt().onAppLaunch(true, this)

        // load returns true only when config.json exists, and by then it has already applied it. A
        // cached config therefore shows at once without a network call.
        if (PageRepository.load(this)) {
            showHome()
        } else {
            // HomeViewModel posts these callbacks to the main thread. On success the body is saved
            // to memory and disk before home is shown, so getPage in showHome sees it.
            HomeViewModel().fetchAppData(AppConstants.APP_ID, { body ->
                PageRepository.saveConfig(JSONObject(body.string()), this)
                showHome()
            }, { AppUtils.showToast(this, getString(R.string.generic_error_message)) })
        }
    }

    private fun showHome() {
        home = PageRepository.getPage("home")
        drawerContent = PageRepository.getPage("home-drawer")
        resetTabs()
        show(contentId, HomeFragment())
        // A page without isDrawerEnabled locks the drawer closed, so it cannot be swiped open.
        if (home.isDrawerEnabled) refreshDrawer() else drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun show(containerId: Int, fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()

    fun resetTabs() {
        isBottomTabsActive = home.isShowBottomBar
        // With no bottom bar the tab handle is empty.
        currentBottomTabPage = if (isBottomTabsActive) "home" else ""
        bottomNavigation.visibility = if (isBottomTabsActive) View.VISIBLE else View.GONE
        val menu = bottomNavigation.menu
        menu.clear()
        // Each tab's menu item id and order are its index in home.tabs, and the selection listener
        // uses that id to look the tab up again.
        home.tabs.forEachIndexed { i, tab -> menu.add(0, i, i, tab.title) }
        // If no tab has the handle home, indexOfFirst gives -1, findItem returns null and nothing
        // is checked.
        menu.findItem(home.tabs.indexOfFirst { it.handle == "home" })?.isChecked = true
        // Returning true lets the bar mark the tapped item as selected.
        bottomNavigation.setOnItemSelectedListener { item -> showTab(home.tabs[item.itemId].handle); true }
    }

    private fun showTab(handle: String) {
        currentBottomTabPage = handle
        // The home tab gets no arguments; any other tab passes its handle as page_handle.
        show(contentId, HomeFragment().apply { if (handle != "home") arguments = bundleOf("page_handle" to handle) })
    }

    fun refreshDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The drawer flag tells this HomeFragment it fills the side panel.
        show(drawerId, HomeFragment().apply { arguments = bundleOf("drawer" to true) })
    }
}
