/*
 * Small helpers for the widget list: a hex color check, time arithmetic on millisecond strings,
 * the list's diff rules, and the mapping of a page's widget JSON into WidgetItems.
 */
package helpers

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.qualaro.model.Page
import com.qualaro.model.objects
import widgets.WidgetData
import widgets.WidgetItem

object ColorValidator {
    /**
     * matches needs the whole string to fit, so names such as pink and three-digit forms fail.
     */
    private val HEX = Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")

    fun isValidColor(color: String?) = color != null && HEX.matches(color)
}

class ScheduleHelper {
    fun isInFuture(time: Long) = time > System.currentTimeMillis()

    /** Milliseconds from start (now when missing) to end; null without a numeric end. */
    fun durationBetween(start: String?, end: String?): Long? {
        // With now at 1000, durationBetween(null, "5000") gives 4000; an end already past gives a
        // negative number.
        val endTime = end?.toLongOrNull() ?: return null
        return endTime - (start?.toLongOrNull() ?: System.currentTimeMillis())
    }
}

object WidgetDiff {
    fun create() = object : DiffUtil.ItemCallback<WidgetItem>() {
        // Items are the same only when their whole JSON text matches, so changing any field counts
        // as a different item. Contents compare only isShow.
        override fun areItemsTheSame(oldItem: WidgetItem, newItem: WidgetItem) =
            oldItem.widgetData.json.toString() == newItem.widgetData.json.toString()

        override fun areContentsTheSame(oldItem: WidgetItem, newItem: WidgetItem) =
            oldItem.widgetData.isShow == newItem.widgetData.isShow
    }
}

object WidgetMapper {
    fun map(context: Context, page: Page): List<WidgetItem> =
        page.widgets.objects().map { WidgetItem(it.optString("type"), WidgetData(it)) }
}
