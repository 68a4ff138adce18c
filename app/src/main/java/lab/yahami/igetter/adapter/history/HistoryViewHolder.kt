/*
 * Binds one saved history entry to a list row: it loads the post image and owner icon with
 * Picasso, shows the username and a video badge, and points each button at a caller's callback.
 * Views are found once when the holder is built. bindView runs again on each reuse and replaces
 * every listener, so a recycled row never calls back with the entry it showed before. Callbacks
 * default to no-ops, so callers pass only the ones they handle.
 */
package lab.yahami.igetter.adapter.history

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import lab.yahami.igetter.R
import lab.yahami.igetter.database.model.history.HistoryData
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia

/**
 * ViewHolder for History List
 */
class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        val TAG: String = HistoryViewHolder::class.java.simpleName

    }

    private val mBtnShare: ImageView = itemView.findViewById(R.id.image_action_share)
    private val mBtnClose: ImageView = itemView.findViewById(R.id.image_action_close)
    private val mBtnSearch: ImageView = itemView.findViewById(R.id.image_action_search)
    private val mImage: ImageView = itemView.findViewById(R.id.image_to_download)
    private val mBackPost: ImageView = itemView.findViewById(R.id.image_action_back_post)
    private val mUserName: TextView = itemView.findViewById(R.id.text_user_name)
    private val mUserIcon: ImageView = itemView.findViewById(R.id.icon_profile)
    private val mIsVideo: ImageView = itemView.findViewById(R.id.image_is_video)

    fun bindView(
            history: HistoryData,
            onClickedDelete: (Int, HistoryData) -> Unit = { _, _ -> },
            onClickedFetchUrl: (HistoryData) -> Unit = {},
            onClickedBackPost: (HistoryData) -> Unit = {},
            onClickedShareUrl: (HistoryData) -> Unit = {},
            onClickedOpenProfile: (HistoryData) -> Unit = {},
            onLongClickedCopyUsername: (HistoryData) -> Boolean = { false }
    ) {
        val instaMedia: IG_4_ShortcodeMedia = history.instaMedia
        val picasso = Picasso.with(mImage.context)
        // fit() waits until the view is measured and scales to its size; centerCrop fills it and
        // crops the overflow.
        picasso.load(instaMedia.imageUrl)
                .fit()
                .centerCrop()
                .into(mImage)

        // A null address loads nothing and shows the placeholder, so a reused row drops the last
        // item's icon.
        instaMedia.owner?.profilePicUrl.let {
            Picasso.with(mUserIcon.context)
                    .load(it)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_igetter_orange)
                    .error(R.drawable.ic_notification_igetter)
                    .into(mUserIcon)
        }

        // A missing username sets null, which clears the text left from the last item.
        instaMedia.owner?.username.let {
            mUserName.text = it
        }

        // GONE rather than INVISIBLE, so the badge takes no space on rows that are not video.
        mIsVideo.visibility = if (instaMedia.isVideo()) View.VISIBLE else View.GONE

        // layoutPosition is read at click time, not bind time, so the index follows the row's
        // current place in the layout.
        mBtnClose.setOnClickListener { onClickedDelete(layoutPosition, history) }
        mBtnSearch.setOnClickListener { onClickedFetchUrl(history) }
        // Tapping the image does the same as the search button.
        mImage.setOnClickListener { onClickedFetchUrl(history) }
        mBackPost.setOnClickListener { onClickedBackPost(history) }
        mUserName.setOnClickListener { onClickedOpenProfile(history) }
        // The returned Boolean tells Android whether the long press was consumed; the default
        // false leaves it unconsumed.
        mUserName.setOnLongClickListener { onLongClickedCopyUsername(history) }
        mUserIcon.setOnClickListener { onClickedOpenProfile(history) }
        mBtnShare.setOnClickListener { onClickedShareUrl(history) }


    }
}
