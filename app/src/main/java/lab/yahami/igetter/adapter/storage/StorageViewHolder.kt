/*
 * Shows one saved download as a card in a RecyclerView, with the owner's avatar and name, a
 * preview image and tap handlers supplied by the caller. createView inflates the card and bindView
 * fills it for one HistoryData each time the holder is reused. The preview comes from the remote
 * imageUrl through Picasso when there is one. Otherwise an image loads from its local file, and a
 * video gets a thumbnail built by a background AsyncTask that holds the ImageView only weakly.
 * Each bind cancels the previous thumbnail task, and clears Picasso requests on views it then
 * fills another way, so late work from an older item cannot land in a recycled row.
 */
package lab.yahami.igetter.adapter.storage

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import lab.yahami.igetter.R
import lab.yahami.igetter.database.model.history.HistoryData
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner
import lab.yahami.igetter.features.accountfetching.AccountFetcher
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper
import lab.yahami.igetter.utils.AppLog
import lab.yahami.utils.SharedPref

class StorageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var mImage: ImageView = itemView.findViewById(R.id.saved_image)
    var mUserIcon: CircularImageView = itemView.findViewById(R.id.icon_profile)
    var mUserName: TextView = itemView.findViewById(R.id.text_user_name)
    var mBtnPlay: ImageView = itemView.findViewById(R.id.image_action_play)
    var mBtnOption: ImageView = itemView.findViewById(R.id.image_action_option)
    // The thumbnail task of the item bound last; a rebind cancels it so it cannot fill the new row.
    private var mThumbnailTask: AsyncTask<String, Void, Bitmap>? = null

    companion object {
        val TAG: String = StorageViewHolder::class.java.simpleName

        /**
         * The layout is inflated with attachToRoot false because RecyclerView attaches item views
         * itself.
         */
        fun createView(parent: ViewGroup): StorageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cardview_storage, parent, false)
            return StorageViewHolder(view)
        }
    }

    /**
     * Looks up the MediaStore video _ID whose DATA column equals fileName; returns -1 when the
     * query gives a null cursor or no matching row.
     */
    @Deprecated("too good to be remove, btw I do not remember what this function does")
    fun getMediaItemIdFromProvider(context: Context, fileName: String): Long {
        val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA)
        val cursor = context.contentResolver
                .query(videoUri, projection, MediaStore.Video.Media.DATA + "=?",
                        arrayOf(fileName), null)
        if (cursor == null) {
            AppLog.e(TAG, "Null cursor for file " + fileName)
            return -1
        }
        var id: Long = -1
        // When several rows match, only the first one's id is returned.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            id = cursor.getLong(idColumn)
        }
        cursor.close()
        return id
    }

    /**
     * Each callback defaults to a no-op, and the long-click default returns false so the long
     * press is not consumed; every listener set below captures this download and is replaced on
     * the next bind.
     */
    fun bindView(
        download: HistoryData,
        onClickedOpenImage: (download: HistoryData) -> Unit = {},
        onClickedOpenVideo: (download: HistoryData) -> Unit = {},
        onClickedOpenProfile: (download: HistoryData) -> Unit = {},
        onClickedDropDown: (download: HistoryData, view: View) -> Unit = { _: HistoryData, _: View -> },
        onLongClickedCopyUsername: (download: HistoryData) -> Boolean = { false }
    ) {
        // cancel(false) does not interrupt a thumbnail already being built, but a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so its bitmap is never set.
        mThumbnailTask?.cancel(false)

        // Without a postUrl the owner is taken from the downloaded path,
        // or from the saved iGetter account when the path gives none.
        try {
            if (download.postUrl == null) {
                // The icon is cleared directly rather than through Picasso, so a pending Picasso
                // load from an earlier bind must be cancelled or it would overwrite the cleared
                // icon.
                Picasso.with(mUserIcon.context).cancelRequest(mUserIcon)
                mUserIcon.setImageDrawable(null)
                val accountFromPath: String? = AccountFetcher.fetch(download.downloadedPath)
                // isNullOrEmpty treats both null and an empty string as no account in the path.
                if (accountFromPath.isNullOrEmpty()) {
                    val pref = SharedPref.getInstance(mUserName.context)
                    mUserName.text = pref.iGetterName
                    // The chosen owner is also stored on the download's media object, not only
                    // shown.
                    download.instaMedia.ownerManually = IG_5_Owner(pref.iGetterAccount)
                } else {
                    mUserName.text = accountFromPath
                    download.instaMedia.ownerManually = IG_5_Owner(accountFromPath)
                }
            } else {
                Picasso.with(mUserIcon.context)
                        .load(download.instaMedia.owner.profilePicUrl)
                        .error(R.drawable.ic_notification_igetter)
                        .into(mUserIcon)
                mUserName.text = download.instaMedia.owner.username
            }
        } catch (e: java.lang.Exception) {
            // Any exception while showing the owner is reported and swallowed, so the preview and
            // click listeners below are still bound.
            CrashlyticsHelper.report(TAG, "onBindViewHolder | ", e.message)
        }

        // isVideo!! throws if the flag is null, and this is outside the try block above.
        if (download.instaMedia.isVideo!!) {
            mBtnPlay.visibility = View.VISIBLE
            //to load the online url instead then fetching the out side thumbnail
            if (download.instaMedia.imageUrl != null)
                Picasso.with(mImage.context).load(download.instaMedia.imageUrl).into(mImage)
            else {
                // Stops an older Picasso request on mImage so it cannot replace the thumbnail;
                // until the task finishes, the previous image stays in place.
                Picasso.with(mImage.context).cancelRequest(mImage)
                // The file path goes in through the constructor, so execute() takes no parameters.
                mThumbnailTask = LoadThumbnailAsyncTask(mImage, download.downloadedPath).execute() // run asynctask as we want to create bitmap,
                // in a background process.
            }
        } else {
            mBtnPlay.visibility = View.GONE
            if (download.instaMedia.imageUrl != null)
                Picasso.with(mImage.context).load(download.instaMedia.imageUrl).into(mImage)
            else
                Picasso.with(mImage.context).load("file://" + download.downloadedPath).into(mImage)
        }

        mImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Play-button visibility, set above from isVideo, decides whether a tap on the
                // preview opens a video or an image.
                if (mBtnPlay.visibility == View.VISIBLE)
                    onClickedOpenVideo(download)
                else
                    onClickedOpenImage(download)
            }
        })

        mBtnPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickedOpenVideo(download)
            }
        })

        mUserName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickedOpenProfile(download)
            }
        })

        mUserName.setOnLongClickListener {
            onLongClickedCopyUsername(download)
        }

        mUserIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickedOpenProfile(download)
            }
        })

        mBtnOption.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickedDropDown(download, v!!)
            }
        })

    }

    /**
     * Builds a video thumbnail off the main thread and sets it on the ImageView given at
     * construction.
     */
    class LoadThumbnailAsyncTask(iv: ImageView, private var filepath: String) : AsyncTask<String, Void, Bitmap>() {

        /**
         * A weak reference lets the ImageView be collected while the task is still running.
         */
        private var _imageView: WeakReference<ImageView>? = null

        init {
            _imageView = WeakReference(iv)
        }

        override fun doInBackground(vararg params: String?): Bitmap? {
            try {
                return ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Images.Thumbnails.MINI_KIND)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Bitmap?) {
            // On failure the ImageView is left showing whatever it had.
            if (result == null) {
                AppLog.e("LoadThumbnailAsyncTask", "failed to create thumbnail")
            } else {
                val imageView: ImageView? = _imageView?.get()
                // The ImageView may already be collected, in which case the bitmap is dropped.
                imageView?.setImageBitmap(result)
            }
        }

    }

}
