/*
 * Shows history entries in a RecyclerView by inflating one card layout per row and passing that
 * row's HistoryData, together with the six caller-supplied callbacks, to HistoryViewHolder. List
 * copying and diffing come from BaseListAdapter, so callers change rows only through submitList.
 */
package lab.yahami.igetter.adapter.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import lab.yahami.igetter.R
import lab.yahami.igetter.adapter.base.BaseListAdapter
import lab.yahami.igetter.database.model.history.HistoryData

/**
 * Every callback defaults to a no-op; the long-click default returns false, leaving the event
 * unconsumed.
 */
class HistoryListAdapter(
    private val onClickedDelete: (Int, HistoryData) -> Unit = {_,_->},
    private val onClickedFetchUrl: (HistoryData) -> Unit = {},
    private val onClickedBackPost: (HistoryData) -> Unit = {},
    private val onClickedShareUrl: (HistoryData) -> Unit = {},
    private val onClickedOpenProfile: (HistoryData) -> Unit = {},
    private val onLongClickedCopyUsername: (HistoryData) -> Boolean = {false}
): BaseListAdapter<HistoryViewHolder>(){

    // Every row uses the same card layout, so viewType is ignored.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view: View = inflater.inflate(R.layout.cardview_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val current = getItem(position)
        // Four of the callbacks share the type (HistoryData) -> Unit, so a change to their order
        // here would still compile but wire the wrong actions.
        holder.bindView(
            current,
            onClickedDelete, onClickedFetchUrl, onClickedBackPost, onClickedShareUrl, onClickedOpenProfile, onLongClickedCopyUsername
        )
    }
}
