/*
 * Fills storage rows from a list of history entries. Each row holder is created by
 * StorageViewHolder.createView, then filled by bindView with the item at its position and the five
 * callbacks fixed at construction.
 */
package lab.yahami.igetter.adapter.storage

import android.view.View
import android.view.ViewGroup
import lab.yahami.igetter.adapter.base.BaseListAdapter
import lab.yahami.igetter.database.model.history.HistoryData

/**
 * Every callback defaults to a no-op, so callers supply only the actions they need; the long-click
 * default returns false.
 */
class StorageListAdapter(
    private val onClickedOpenImage: (HistoryData) -> Unit = {},
    private val onClickedOpenVideo: (HistoryData) -> Unit = {},
    private val onClickedOpenProfile: (HistoryData) -> Unit = {},
    private val onClickedDropDown: (HistoryData, View) -> Unit = { _, _ -> },
    private val onLongClickedCopyUsername: (HistoryData) -> Boolean = { false }
) : BaseListAdapter<StorageViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StorageViewHolder {
        return StorageViewHolder.createView(parent)
    }

    // Every holder gets the same callbacks on each bind, so rows differ only in the item passed.
    override fun onBindViewHolder(holder: StorageViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindView(
            item,
            onClickedOpenImage,
            onClickedOpenVideo,
            onClickedOpenProfile,
            onClickedDropDown,
            onLongClickedCopyUsername
        )
    }
}
