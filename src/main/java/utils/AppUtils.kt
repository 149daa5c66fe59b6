/*
 * App-wide helpers: toasts, theme and network checks, a retry dialog, a memory cache in front of
 * the HTTP server, opening actions, and translation lookups. CacheUtils joins SERVER_URL with a
 * path and runs the request on the calling thread. HomeViewModel and ProductNavigator call it from
 * their own executors.
 */
package utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Toast
import com.qualaro.model.AppConstants
import com.qualaro.robin.activity.DynamicActivity
import com.sthsweet.R
import data.PageRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

object AppUtils {
    interface RefreshCallback {
        fun onAction(action: String?)
    }

    fun showToast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    /**
     * Reads the system's configuration, not the app's, so an app-level night mode setting is not
     * seen here.
     */
    fun isDarkTheme() = Resources.getSystem().configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * A null context, a missing service or no active network all give false.
     */
    fun isNetworkAvailable(context: Context?) =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    fun showNoInternet(activity: Activity?, callback: RefreshCallback, tag: String) {
        // With a null activity the function returns before any dialog is built.
        AlertDialog.Builder(activity ?: return).setMessage(R.string.no_internet)
            .setPositiveButton(R.string.retry) { _, _ -> callback.onAction(tag) }
            .show()
    }
}

/** Server answers by path, kept until clear() unless asked not to. */
object CacheUtils {
    private val http = OkHttpClient()
    private val answers = ConcurrentHashMap<String, String>()

    /**
     * A cached answer is returned without a request. A failed status or any exception gives null
     * and stores nothing. keep=false skips storing, so that path is fetched from the server every
     * time.
     */
    fun fetch(path: String, keep: Boolean = true): String? = answers[path] ?: runCatching {
        http.newCall(Request.Builder().url(AppConstants.SERVER_URL + path).build()).execute().use {
            if (it.isSuccessful) it.body!!.string().also { body -> if (keep) answers[path] = body } else null
        }
    }.getOrNull()

    fun clear() = answers.clear()
}

object NavigationHelper {
    fun openAction(activity: Activity?, context: Context, action: String?, title: String) {
        // A null or empty action does nothing.
        if (action.isNullOrEmpty()) return
        // Any action starting with http, https included, opens with ACTION_VIEW; anything else is
        // treated as a page handle for DynamicActivity.
        val intent = if (action.startsWith("http")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(action))
        } else {
            Intent(context, DynamicActivity::class.java).putExtra("page_handle", action)
        }
        (activity ?: context).startActivity(intent)
    }
}

object TranslationUtils {
    fun fetchTranslation(key: String): String =
        PageRepository.config.optJSONObject("translations")?.optString(key) ?: ""

    fun fetchTranslationOrDefault(key: String, default: String) = fetchTranslation(key).ifEmpty { default }
}
