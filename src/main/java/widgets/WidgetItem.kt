/*
 * Holds one widget's JSON with its schedule, visibility and add-on fields read up front, plus a
 * pulsing placeholder view. WidgetItem pairs that JSON with its type for the delegates, which read
 * any other field through text(). isShow is a var, so the value can change after parsing.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.qualaro.model.Product
import com.qualaro.model.objects
import org.json.JSONObject

class WidgetData(val json: JSONObject) {
    val widgetStarttime: String? = json.optString("widgetStarttime", "").ifEmpty { null }
    val widgetEndtime: String? = json.optString("widgetEndtime", "").ifEmpty { null }
    /**
     * Defaults to true; a string other than true or false, such as "maybe", also gives true.
     */
    var isShow = json.optBoolean("isShow", true)
    /**
     * Null when the key is absent, which keeps it distinct from an addOnType of 0.
     */
    val addOnType: Int? = if (json.has("addOnType")) json.optInt("addOnType") else null
    /**
     * Parsed again on every read, so each access builds fresh Product objects.
     */
    val products get() = json.optJSONArray("products").objects().map { Product.from(it) }

    fun text(key: String): String = json.optString(key)
}

data class WidgetItem(val type: String, val widgetData: WidgetData)

/** A grey placeholder that pulses while loading. */
class ShimmerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
        setLoading(true)
    }

    /**
     * Fades between full and 30% opacity every 600ms, back and forth forever, until
     * setLoading(false) clears it.
     */
    fun setLoading(isLoading: Boolean) = if (isLoading) startAnimation(AlphaAnimation(1f, 0.3f).apply {
        duration = 600
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }) else clearAnimation()
}
