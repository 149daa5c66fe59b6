/*
 * Fetches the app config and pages the widget list. Both do their network work on one file-level
 * single-thread executor and post results to the main thread. loadPage wraps the already-mapped
 * first page in a PagedList whose later pages come from the server by number, starting at 2. It
 * reports to the caller whether more pages follow and whether a load is running.
 */
package viewmodels

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import com.qualaro.model.Page
import helpers.WidgetMapper
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import utils.CacheUtils
import widgets.WidgetItem
import java.util.concurrent.Executors

/**
 * Shared by every HomeViewModel, so all their fetches run one at a time, in order.
 */
private val fetcher = Executors.newSingleThreadExecutor()

class HomeViewModel : ViewModel() {
    private val widgets = MutableLiveData<PagedList<WidgetItem>>()
    private val main = Handler(Looper.getMainLooper())

    fun getWidgets(): LiveData<PagedList<WidgetItem>> = widgets

    // Fetched with keep=false, so every call asks the server again instead of reusing an answer.
    fun fetchAppData(appId: String, onSuccess: (ResponseBody) -> Unit, onError: () -> Unit) = fetcher.execute {
        val body = CacheUtils.fetch("apps/$appId", false)
        main.post { if (body != null) onSuccess(body.toResponseBody()) else onError() }
    }

    /** Next pages are fetched as the list nears its end; the callback comes after the list reaches observers. */
    fun loadPage(context: Context, first: List<WidgetItem>, pageHandle: String, nextPageResults: Boolean, callback: (Boolean, Boolean) -> Unit) {
        val source = object : PageKeyedDataSource<Int, WidgetItem>() {
            override fun loadInitial(params: LoadInitialParams<Int>, cb: LoadInitialCallback<Int, WidgetItem>) =
                cb.onResult(first, null, if (nextPageResults) 2 else null)

            override fun loadBefore(params: LoadParams<Int>, cb: LoadCallback<Int, WidgetItem>) {}

            override fun loadAfter(params: LoadParams<Int>, cb: LoadCallback<Int, WidgetItem>) {
                // callback(more, loading): true, true marks a load in progress.
                main.post { callback(true, true) }
                val page = runCatching {
                    // With handle "new arrivals" and key 2 this requests
                    // pages?handle=new%20arrivals&page=2.
                    Page(pageHandle, JSONObject(CacheUtils.fetch("pages?handle=${Uri.encode(pageHandle)}&page=${params.key}")!!))
                }.getOrNull()
                val more = page?.isHasNextPage == true
                // A failed fetch gives an empty page and a null key, which ends paging. Otherwise
                // the key goes up by one while isHasNextPage is true.
                cb.onResult(page?.let { WidgetMapper.map(context, it) } ?: emptyList(), if (more) params.key + 1 else null)
                main.post { callback(more, false) }
            }
        }
        // Pages of 10; loads after the first go to loadAfter.
        val config = PagedList.Config.Builder().setPageSize(10).build()
        // Change notices are posted to the main thread, and later pages load on the shared
        // fetcher.
        widgets.value = PagedList.Builder(source, config).setNotifyExecutor { main.post(it) }.setFetchExecutor(fetcher).build()
        // The initial report: more pages only when nextPageResults is true, and no load running.
        main.post { callback(nextPageResults, false) }
    }
}
