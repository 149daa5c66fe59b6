/*
 * Builds the adapter delegates that turn each widget kind of a page into a view, plus small view
 * helpers. A WidgetDelegate claims types by a predicate, makes its view once inside a full-width
 * FrameLayout, and on every bind hides the view or fills it from the WidgetItem's JSON. The
 * per-kind objects differ only in the view they make and the fields they read. strip and products
 * share the make-and-fill pattern for horizontal rows and nested product lists. KNOWN_KINDS keeps
 * DefaultDelegate off types that have their own delegate.
 */
package delegates

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.ProductWidgetAdapter
import com.bumptech.glide.Glide
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.qualaro.model.Product
import com.qualaro.model.objects
import helpers.ColorValidator
import media.PlayerItem
import org.json.JSONObject
import widgets.WidgetData
import widgets.WidgetItem

/** Makes a widget's view once; every bind, "Reload" too, fills it. A hidden widget takes no space. */
class WidgetDelegate(
    private val claims: (String) -> Boolean,
    private val make: (ViewGroup) -> View,
    private val bind: (View, WidgetItem) -> Unit
) : AdapterDelegate<List<WidgetItem>>() {
    /**
     * Claims exactly one type name.
     */
    constructor(type: String, make: (ViewGroup) -> View, bind: (View, WidgetItem) -> Unit) : this({ it == type }, make, bind)

    override fun isForViewType(items: List<WidgetItem>, position: Int) = claims(items[position].type)

    /**
     * The made view is always child 0 of this box, so binding finds it by index and can hide it
     * while the holder stays in the list.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val box = FrameLayout(parent.context)
        box.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        box.addView(make(box))
        return object : RecyclerView.ViewHolder(box) {}
    }

    override fun onBindViewHolder(items: List<WidgetItem>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        val item = items[position]
        val view = (holder.itemView as ViewGroup).getChildAt(0)
        // A hidden item's view is GONE, so the wrapping box measures to zero height. bind is
        // skipped for it, so the view keeps whatever an earlier bind set.
        view.visibility = if (item.widgetData.isShow) View.VISIBLE else View.GONE
        if (item.widgetData.isShow) bind(view, item)
    }
}

/**
 * Truncates toward zero: 16dp at density 2.625 is 42.0, giving 42 pixels, while 1dp at density
 * 0.75 gives 0.
 */
fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

fun textView(parent: ViewGroup) = TextView(parent.context).apply {
    val pad = context.dp(16)
    // 16dp at the sides and 8dp above and below.
    setPadding(pad, pad / 2, pad, pad / 2)
    textSize = 16f
}

/**
 * Replaces any layout params with FrameLayout params, filling the width at the given height in dp,
 * so it suits views placed in a FrameLayout such as the delegate's box.
 */
fun <V : View> V.sized(height: Int): V = apply {
    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(height))
}

/**
 * Must name every type that has its own delegate; otherwise DefaultDelegate's predicate would
 * claim that type too.
 */
val KNOWN_KINDS = setOf("imageSlider", "text", "spacer", "video", "countdown", "product", "productGrid", "category",
    "banner", "button", "divider", "html", "productVariant", "action")

fun textOf(type: String, text: (WidgetData) -> CharSequence) =
    WidgetDelegate(type, ::textView) { view, item -> (view as TextView).text = text(item.widgetData) }

object TextDelegate {
    fun create(activity: Activity?) = textOf("text") { it.text("text") }
}

object HtmlDelegate {
    fun create(context: Context) = textOf("html") { Html.fromHtml(it.text("html"), Html.FROM_HTML_MODE_COMPACT) }
}

object ButtonDelegate {
    fun create(context: Context) = WidgetDelegate("button", { Button(it.context) }) { view, item ->
        (view as Button).text = item.widgetData.text("title")
    }
}

object SpacerDelegate {
    fun create() = WidgetDelegate("spacer", { View(it.context) }) { view, item ->
        view.sized(item.widgetData.json.optInt("height", 16))
    }
}

object DividerDelegate {
    fun create(context: Context, previewMode: Boolean) = WidgetDelegate("divider", { View(it.context).sized(1) }) { view, item ->
        val color = item.widgetData.text("color")
        // Only #RRGGBB or #AARRGGBB pass ColorValidator; anything else, including a missing color,
        // draws light grey.
        view.setBackgroundColor(if (ColorValidator.isValidColor(color)) Color.parseColor(color) else Color.LTGRAY)
    }
}

/** Counts down to the widget's endTime (epoch ms) each second. */
object CountdownDelegate {
    /**
     * A missing or non-numeric endTime counts down to 0, so the text shows zeros at once.
     */
    fun create(context: Context, activity: Activity?) = WidgetDelegate("countdown", ::textView) { view, item ->
        val end = item.widgetData.text("endTime").toLongOrNull() ?: 0L
        (view.tag as? Runnable)?.let(view::removeCallbacks)
        val tick = object : Runnable {
            override fun run() {
                // left is whole seconds: 3,725,000 ms gives 3725, shown as 01:02:05 (3725/3600=1,
                // 3725/60%60=2, 3725%60=5). Hours do not wrap, so 100 hours show as 100.
                val left = maxOf(0L, end - System.currentTimeMillis()) / 1000
                (view as TextView).text = "%s %02d:%02d:%02d".format(item.widgetData.text("title"), left / 3600, left / 60 % 60, left % 60)
                // Rescheduling stops once zero is reached.
                if (left > 0) view.postDelayed(this, 1000)
            }
        }
        view.tag = tick
        tick.run()
    }
}

object ActionDelegate {
    fun create(context: Context, onAction: (String) -> Unit) = WidgetDelegate("action", ::textView) { view, item ->
        (view as TextView).text = item.widgetData.text("title") + "  ›"
        // The listener passes the widget's action string, which may be empty.
        view.setOnClickListener { onAction(item.widgetData.text("action")) }
    }
}

/** Any kind that no other delegate takes: its title, else its text. */
object DefaultDelegate {
    fun create(context: Context) = WidgetDelegate({ it !in KNOWN_KINDS }, ::textView) { view, item ->
        (view as TextView).text = item.widgetData.run { text("title").ifEmpty { text("text") } }
    }
}

fun imageView(context: Context, address: String?) = ImageView(context).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    setBackgroundColor(Color.LTGRAY)
    // Glide loads only when an address is given; with null, the grey background shows until a
    // caller loads into the view.
    address?.let { Glide.with(this).load(it).into(this) }
}

/**
 * A horizontally scrolling row with one cell per object in the widget's items array.
 */
fun strip(type: String, cell: (Context, JSONObject) -> View) = WidgetDelegate(type, { parent ->
    HorizontalScrollView(parent.context).apply { addView(LinearLayout(context)) }
}) { view, item ->
    val row = (view as ViewGroup).getChildAt(0) as LinearLayout
    // The view is reused across binds, so old cells are cleared first.
    row.removeAllViews()
    for (entry in item.widgetData.json.optJSONArray("items").objects()) row.addView(cell(view.context, entry))
}

object BannerDelegate {
    fun create(context: Context, activity: Activity?) = WidgetDelegate("banner", { imageView(it.context, null).sized(160) }) { view, item ->
        Glide.with(view).load(item.widgetData.text("image")).into(view as ImageView)
    }
}

object ImageSliderDelegate {
    fun create(context: Context, activity: Activity?) = strip("imageSlider") { c, slide ->
        imageView(c, slide.optString("image")).apply {
            // Each slide is as wide as the whole display and 180dp tall.
            layoutParams = LinearLayout.LayoutParams(resources.displayMetrics.widthPixels, c.dp(180))
        }
    }
}

object CategoryDelegate {
    fun create(context: Context) = strip("category") { c, category ->
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            addView(imageView(c, category.optString("image")), c.dp(72), c.dp(72))
            addView(TextView(c).apply { text = category.optString("title") }, c.dp(88), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}

/**
 * Makes a nested RecyclerView with nested scrolling off for each product widget, and sets a new
 * ProductWidgetAdapter on every bind.
 */
private fun products(type: String, layout: (Context) -> RecyclerView.LayoutManager, adapter: (WidgetItem) -> ProductWidgetAdapter) =
    WidgetDelegate(type, { parent: ViewGroup ->
        RecyclerView(parent.context).apply { layoutManager = layout(context); isNestedScrollingEnabled = false }
    }) { view, item -> (view as RecyclerView).adapter = adapter(item) }

object ProductDelegate {
    fun create(activity: Activity?, onClick: (Product, ProductWidgetAdapter) -> Unit) =
        products("product", { LinearLayoutManager(it, LinearLayoutManager.HORIZONTAL, false) }) {
            // 150dp cells in a horizontal row, with no players, so cells show images only.
            ProductWidgetAdapter(it.widgetData.products, null, 150, onClick)
        }
}

object ProductVariantDelegate {
    fun create(activity: Activity?, onClick: (Product, ProductWidgetAdapter) -> Unit) =
        products("productVariant", { LinearLayoutManager(it) }) {
            // Width 0 makes each cell fill the width of a vertical list.
            ProductWidgetAdapter(it.widgetData.products, null, 0, onClick)
        }
}

object ProductGridDelegate {
    fun create(context: Context, players: ArrayList<PlayerItem?>, activity: Activity?) =
        products("productGrid", { GridLayoutManager(it, 2) }) {
            // Grid cells share the caller's players list, so cells with a video get a player. Taps
            // do nothing here because onClick is null.
            ProductWidgetAdapter(it.widgetData.products, players, 0, null)
        }
}

object VideoDelegate {
    fun create(activity: Activity?) = WidgetDelegate("video", { parent ->
        parent.setBackgroundColor(Color.BLACK)
        // The player is built together with the view and kept in its tag, so every bind reuses it.
        // The parent here is the delegate's box, which is painted black behind the video.
        TextureView(parent.context).sized(200).also { it.isOpaque = false; it.tag = ExoPlayer.Builder(parent.context).build().apply { setVideoTextureView(it) } }
    }) { view, item ->
        (view.tag as ExoPlayer).run {
            setMediaItem(MediaItem.fromUri(item.widgetData.text("video")))
            playWhenReady = true
            prepare()
        }
    }
}
