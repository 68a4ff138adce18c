package lab.yahami.igetter.adapter.base

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import lab.yahami.igetter.database.model.history.HistoryData

abstract class BaseListAdapter<T: RecyclerView.ViewHolder> : ListAdapter<HistoryData, T>(
    HistoryItemDiffCallback()
) {

    // Submits a copy so the adapter always receives a new list instance
    override fun submitList(list: MutableList<HistoryData>?) {
        // ListAdapter ignores a resubmitted identical instance, so in-place edits would otherwise
        // never be diffed.
        super.submitList(if(list != null) ArrayList(list) else null)
    }
}
