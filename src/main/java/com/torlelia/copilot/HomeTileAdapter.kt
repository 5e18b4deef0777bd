/*
 * Shows a fixed list of HomeTile entries in a RecyclerView, inflating item_home_tile for each row
 * and binding icon, title, enabled state and click action by position.
 */
package com.torlelia.copilot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HomeTileAdapter(
    private val tiles: List<HomeTile>
) : RecyclerView.Adapter<HomeTileAdapter.ViewHolder>() {

    /**
     * Looks up the two child views once per holder, so rebinding skips findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val label: TextView = itemView.findViewById(R.id.tvLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_tile, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = tiles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tile = tiles[position]

        holder.icon.setImageResource(tile.iconResId)
        holder.label.text = tile.title

        // visuelles Feedback
        holder.itemView.alpha = if (tile.enabled) 1f else 0.5f
        holder.itemView.isEnabled = tile.enabled
        holder.itemView.isClickable = tile.enabled

        // Holders are reused, so a disabled tile must clear the listener explicitly; otherwise a
        // handler from an earlier enabled tile would stay attached.
        if (tile.enabled) {
            holder.itemView.setOnClickListener {
                tile.onClick()
            }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }
}
