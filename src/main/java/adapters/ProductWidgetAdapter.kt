/*
 * Shows a list of products as vertical cells, each with a 120dp media area above a name and a
 * price. When the adapter has a players list and a product has a video address, its cell gets its
 * own ExoPlayer. That player is wrapped in a PlayerItem and added to the shared list, and binding
 * plays the video muted instead of loading the image with Glide. Attaching and detaching a cell
 * sets its PlayerItem's active flag to match whether the cell is in the window. A tap hands the
 * product and this adapter to the click callback.
 */
package adapters

import android.graphics.Color
import android.view.TextureView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualaro.model.Product
import delegates.dp
import delegates.imageView
import media.PlayerItem

/** Products' image, name and price; with players (the grid), a video plays muted through a PlayerItem. */
class ProductWidgetAdapter(
    private val products: List<Product>,
    private val players: ArrayList<PlayerItem?>?,
    private val width: Int,
    private val onClick: ((Product, ProductWidgetAdapter) -> Unit)?
) : RecyclerView.Adapter<ProductWidgetAdapter.Holder>() {

    /**
     * player is null for image cells (view type 0) and set only for video cells.
     */
    class Holder(val cell: LinearLayout, val player: PlayerItem?) : RecyclerView.ViewHolder(cell)

    override fun getItemCount() = products.size

    /**
     * Type 1 needs both a players list and a non-empty video address. The horizontal product strip
     * passes null players, so its products always get type 0 even when they have a video.
     */
    override fun getItemViewType(position: Int) = if (players != null && products[position].video.isNotEmpty()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val cell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(context.dp(8), 0, context.dp(8), context.dp(8)) }
        // width is in dp: 150 gives a fixed cell of 150dp scaled by density, while 0 or less makes
        // the cell fill the parent's width.
        cell.layoutParams = RecyclerView.LayoutParams(if (width > 0) context.dp(width) else MATCH_PARENT, WRAP_CONTENT)
        // The player is made once per view holder, not per bind, so a recycled cell reuses it with
        // a new media item. players!! holds because type 1 is returned only when players is
        // non-null.
        val player = if (viewType == 1) PlayerItem(ExoPlayer.Builder(context).build()).also { players!!.add(it) } else null
        val media = player?.let { FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(TextureView(context).apply { isOpaque = false; it.getPlayer().setVideoTextureView(this) })
        } } ?: imageView(context, null)
        cell.addView(media, MATCH_PARENT, context.dp(120))
        // Children 1 and 2 are the name and price TextViews, and onBindViewHolder finds them by
        // these indexes. The add order must stay media, name, price.
        repeat(2) { cell.addView(TextView(context)) }
        return Holder(cell, player)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        (holder.cell.getChildAt(1) as TextView).text = product.name
        (holder.cell.getChildAt(2) as TextView).text = product.price
        // run returns Unit after prepare(), never null, so the Glide branch runs only when the
        // holder has no player.
        holder.player?.getPlayer()?.run {
            setMediaItem(MediaItem.fromUri(product.video))
            volume = 0f
            playWhenReady = true
            prepare()
        } ?: Glide.with(holder.cell).load(product.image).into(holder.cell.getChildAt(0) as ImageView)
        // The listener is set again on each bind so it captures the product now at this position;
        // "this" is the adapter.
        holder.cell.setOnClickListener { onClick?.invoke(product, this) }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        holder.player?.active = true
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        holder.player?.active = false
    }
}
