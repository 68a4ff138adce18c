package lab.yahami.igetter.adapter.base

import androidx.recyclerview.widget.DiffUtil
import lab.yahami.igetter.database.model.history.HistoryData

/**
 * Diffs history and storage rows: a row is the same item when its media id, post URL and saved
 * file match (history rows are keyed by media id, storage rows by saved file); its contents are
 * the same when what the row shows is unchanged.
 */
class HistoryItemDiffCallback : DiffUtil.ItemCallback<HistoryData>() {

    override fun areItemsTheSame(oldItem: HistoryData, newItem: HistoryData): Boolean =
        oldItem === newItem ||
                (oldItem.instaMedia?.id == newItem.instaMedia?.id
                        && oldItem.postUrl == newItem.postUrl
                        && oldItem.downloadedPath == newItem.downloadedPath)

    override fun areContentsTheSame(oldItem: HistoryData, newItem: HistoryData): Boolean {
        val oldMedia = oldItem.instaMedia
        val newMedia = newItem.instaMedia
        return oldItem.downloadedPath == newItem.downloadedPath
                && oldItem.postUrl == newItem.postUrl
                && oldMedia?.imageUrl == newMedia?.imageUrl
                && oldMedia?.isVideo() == newMedia?.isVideo()
                && oldMedia?.owner?.username == newMedia?.owner?.username
                && oldMedia?.owner?.profilePicUrl == newMedia?.owner?.profilePicUrl
    }
}
