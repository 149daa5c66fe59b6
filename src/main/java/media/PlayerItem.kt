/*
 * Pairs an ExoPlayer with an active flag, which ProductWidgetAdapter sets while the player's cell
 * is attached to the window.
 */
package media

import androidx.media3.exoplayer.ExoPlayer

class PlayerItem(private val player: ExoPlayer) {
    var active = false

    fun isActive() = active

    fun getPlayer() = player
}
