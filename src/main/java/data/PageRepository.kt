/*
 * Holds the app config in memory and on disk and hands out pages by handle. saveConfig must run
 * before getPage can return real pages; until then every page is empty. ProductNavigator fetches a
 * product's details through CacheUtils on its own single thread and posts the result back to the
 * main thread.
 */
package data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.qualaro.model.AppConstants
import com.qualaro.model.AppSettings
import com.qualaro.model.Page
import com.qualaro.model.Product
import org.json.JSONObject
import utils.CacheUtils
import java.io.File
import java.util.concurrent.Executors

object PageRepository {
    var config = JSONObject()
        private set

    private fun file(context: Context) = File(context.filesDir, "config.json")

    /**
     * Also copies the settings into the global AppSettings and AppConstants. A missing settings
     * object leaves pull-to-refresh enabled and both colors empty. A null context skips the disk
     * write, which load uses when applying the file it just read.
     */
    fun saveConfig(json: JSONObject, context: Context?) {
        config = json
        val settings = json.optJSONObject("settings") ?: JSONObject()
        AppSettings.disablePullToRefresh = settings.optBoolean("disablePullToRefresh")
        AppConstants.PRIMARY_COLOR = settings.optString("primaryColor")
        AppConstants.TOOLBAR_CONTENT_COLOR = settings.optString("toolbarContentColor")
        context?.let { file(it).writeText(json.toString()) }
    }

    /**
     * Returns whether the file existed; if it did, it is parsed and applied without being
     * rewritten. A malformed file throws from JSONObject.
     */
    fun load(context: Context) = file(context).exists().also { if (it) saveConfig(JSONObject(file(context).readText()), null) }

    /**
     * An unknown handle or a missing pages object gives a Page over an empty object: no widgets,
     * no tabs, all flags false.
     */
    fun getPage(handle: String) = Page(handle, config.optJSONObject("pages")?.optJSONObject(handle) ?: JSONObject())
}

object ProductNavigator {
    private val executor = Executors.newSingleThreadExecutor()

    /** Calls back on the main thread with the product's details; without a name when they can't be had. */
    fun openDetails(product: Product, callback: (Product) -> Unit) {
        executor.execute {
            // Any failure, whether a null answer caught by !! or bad JSON, becomes a product with
            // only the id and a null name.
            val detailed = runCatching { Product.from(JSONObject(CacheUtils.fetch("products/${product.id}")!!)) }
                .getOrElse { Product(product.id, null) }
            // Posting moves the callback onto the main thread, where it may touch views.
            Handler(Looper.getMainLooper()).post { callback(detailed) }
        }
    }
}
