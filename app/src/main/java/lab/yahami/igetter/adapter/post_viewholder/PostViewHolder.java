/*
 * Holds one post row: an image preview with an optional video player, download controls with
 * progress, and a collapsible panel showing the owner's profile. The constructor looks up the
 * views once and wires the action buttons to the OnItemClickListener, passing the row's layout
 * position. bindView fills the views from a HistoryData and keeps it in mData, which
 * expandCollapseProfile reads. updateProgressOfDownload changes only the download controls.
 * Whether an action concerns a video or an image is decided from the current visibility of the
 * play button and the video view, not from the data.
 */
package lab.yahami.igetter.adapter.post_viewholder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import lab.yahami.igetter.R;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.profile_model.User;
import lab.yahami.igetter.utils.AnimUtils;
import lab.yahami.igetter.utils.Utils;

public class PostViewHolder extends RecyclerView.ViewHolder {
    /**
     * Every listener call in this class is guarded by a null check, so with a null listener the
     * callback buttons do nothing; local play and pause still work.
     */
    private OnItemClickListener listener;
    /**
     * Assigned only by bindView, and expandCollapseProfile reads it without a check, so a bind
     * must happen before the profile panel is toggled.
     */
    private HistoryData mData;
    private ProgressBar mProgressBar;
    private ImageView mBtnDownloadDone;
    private ImageView mBtnPlay;
    private ImageView mBtnDownload;
    private ImageView mImage;
    private VideoView mVideo;
    private CircularImageView mIcon;
    private TextView mUserName;
    private ProgressBar mDownloadProgress;
    private TextView mDownloadPercent;
    private View vProfileSeparator;
    private ProgressBar vProfileProgressBar;
    private LinearLayout vProfileLayout;
    private CircularImageView vProfileIcon;
    private TextView vProfileBio;
    private TextView vProfileWeb;
    private TextView vProfileUsername;
    private ImageView vProfileIconShowHide;

    public PostViewHolder(View itemView, OnItemClickListener clickListener) {
        super(itemView);
        this.listener = clickListener;
        mProgressBar = itemView.findViewById(R.id.download_progress_bar);
        // Progress views, the done button and the profile spinner start hidden; bindView and
        // updateProgressOfDownload decide when they appear.
        mProgressBar.setVisibility(View.GONE);
        mBtnDownloadDone = itemView.findViewById(R.id.image_action_done);
        mBtnDownloadDone.setVisibility(View.GONE);
        mBtnPlay = itemView.findViewById(R.id.image_action_play);
        mBtnDownload = itemView.findViewById(R.id.image_action_download);
        mImage = itemView.findViewById(R.id.image_to_download);
        mVideo = itemView.findViewById(R.id.video_to_download);
        mUserName = itemView.findViewById(R.id.text_user_name);
        mIcon = itemView.findViewById(R.id.icon_profile);
        mDownloadProgress = itemView.findViewById(R.id.download_progress_bar_horizontal);
        mDownloadProgress.setVisibility(View.GONE);
        mDownloadPercent = itemView.findViewById(R.id.download_percent_speed);
        vProfileSeparator = itemView.findViewById(R.id.line_separator);
        vProfileProgressBar = itemView.findViewById(R.id.progress_bar_profile);
        vProfileProgressBar.setVisibility(View.GONE);
        vProfileLayout = itemView.findViewById(R.id.layout_profile);
        vProfileIcon = itemView.findViewById(R.id.icon_profile_hd);
        vProfileBio = itemView.findViewById(R.id.profile_biography);
        vProfileWeb = itemView.findViewById(R.id.profile_www);
        vProfileUsername = itemView.findViewById(R.id.profile_username);
        vProfileIconShowHide = itemView.findViewById(R.id.action_load_profile);
        // The expand icon toggles the panel locally and asks the listener for profile data only
        // when none is bound yet.
        vProfileIconShowHide.setOnClickListener(v -> expandCollapseProfile());
        itemView.findViewById(R.id.profile_open_profile).setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedOpenProfile(getLayoutPosition());
            }
        });

        // The HD profile icon and the separate profile download button both raise the same
        // profile-icon download.
        itemView.findViewById(R.id.icon_profile_hd).setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedDownloadProfileIcon(getLayoutPosition());
            }
        });
        itemView.findViewById(R.id.image_action_download_profile).setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedDownloadProfileIcon(getLayoutPosition());
            }
        });

        mBtnDownload.setOnClickListener(v -> {
            if (listener != null) {
                // bindView shows both the play button and the video view for a video post and
                // hides both for an image post. So once playback starts and the button is gone,
                // the visible video view still marks the row as video.
                if (mBtnPlay.getVisibility() == View.VISIBLE || mVideo.getVisibility() == View.VISIBLE) {
                    listener.onClickedDownloadVideo(getLayoutPosition());
                } else {
                    listener.onClickedDownloadImage(getLayoutPosition());
                }
            }
        });

        mImage.setLongClickable(true);
        mImage.setOnLongClickListener(view -> {
            if (null != listener) {
                if (mBtnPlay.getVisibility() == View.VISIBLE || mVideo.getVisibility() == View.VISIBLE) {
                    listener.onClickedDownloadVideo(getLayoutPosition());
                } else {
                    listener.onClickedDownloadImage(getLayoutPosition());
                }
            }
            // Returning false leaves the long press unconsumed, so the framework treats it as not
            // handled.
            return false;
        });

        // The preview image is hidden once play is pressed, so the video surface stays in view;
        // bindView shows it again for the next post bound to this row.
        mBtnPlay.setOnClickListener(view -> {
            mImage.setVisibility(View.GONE);
            if (mVideo.isPlaying()) {
                mVideo.pause();
                mBtnPlay.setVisibility(View.VISIBLE);
            } else {
                mVideo.start();
                mBtnPlay.setVisibility(View.GONE);
            }
        });

        // The preview is hidden first. While the play button is showing, the event is passed on
        // without toggling, so touching the surface does not start playback. Once a video is
        // running, each touch event switches between pause and play, and the play button reappears
        // on pause. Returning false lets the VideoView handle the event too.
        mVideo.setOnTouchListener((view, motionEvent) -> {
            mImage.setVisibility(View.GONE);
            if (mBtnPlay.getVisibility() == View.VISIBLE) {
                return false;
            }
            if (mVideo.isPlaying()) {
                mVideo.pause();
                mBtnPlay.setVisibility(View.VISIBLE);
            } else {
                mVideo.start();
                mBtnPlay.setVisibility(View.GONE);
            }
            return false;
        });

        mIcon.setOnClickListener(v -> {
            if (null != listener) {
                listener.onClickedOpenProfile(getLayoutPosition());
            }
        });
        mUserName.setOnLongClickListener(this::onLongClickUserName);
        mUserName.setOnClickListener(v -> expandCollapseProfile());

        mBtnDownloadDone.setOnClickListener(v -> {
            if (null != listener) {
                // The same visibility test as the download buttons tells the listener whether to
                // open a video or an image.
                listener.onClickedOpenDownloadedFile(mBtnPlay.getVisibility() == View.VISIBLE || mVideo.getVisibility() == View.VISIBLE, getLayoutPosition());
            }
        });
        itemView.findViewById(R.id.image_action_back_post).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedBackPost(getLayoutPosition());
            }
        });
        itemView.findViewById(R.id.image_action_share).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedShare(getLayoutPosition());
            }
        });
        itemView.findViewById(R.id.image_action_delete).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickedDelete(getLayoutPosition());
            }
        });
    }

    /**
     * Copies the shown username to the clipboard and echoes it in a toast. It returns true,
     * consuming the press, only when the text is non-empty and Utils.copyToClipboard returns
     * non-null. Otherwise it returns false, and the framework then also runs the click listener,
     * which toggles the profile panel.
     */
    private boolean onLongClickUserName(View view) {
        Context context = view.getContext();
        String username = mUserName.getText().toString();
        if (!TextUtils.isEmpty(username)) {
            if (Utils.copyToClipboard(context, username, "") != null) {
                Toast.makeText(context, username, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * A visible panel is collapsed. A hidden panel is expanded only if a profile is already bound.
     * If none is, the spinner is shown and the listener is asked to load the profile, and the
     * panel appears when a later bindView receives a user, because that bind makes it visible and
     * hides the spinner. With a null listener nothing happens, not even a collapse.
     */
    private void expandCollapseProfile() {
        if (null != listener) {
            if (vProfileLayout.getVisibility() == View.VISIBLE) {
                AnimUtils.collapse(vProfileLayout, 7);
                vProfileIconShowHide.setImageResource(R.drawable.ic_action_expand_more);
            } else {
                if (null == mData.getProfileUser()) {
                    vProfileProgressBar.setVisibility(View.VISIBLE);
                    listener.onClickedLoadProfile(getLayoutPosition());
                } else {
                    AnimUtils.expand(vProfileLayout, 7);
                    vProfileIconShowHide.setImageResource(R.drawable.ic_action_collapse_less);
                }
            }
        }
    }

    /**
     * Rebinds a possibly reused holder, so each section must reset what the previous post left
     * behind. A null record leaves the row unchanged.
     */
    public void bindView(HistoryData historyData) {
        if (null == historyData) {
            return;
        }
        mData = historyData;
        // Play or a touch on the video may have hidden the preview while the previous post was
        // bound.
        mImage.setVisibility(View.VISIBLE);
        // Any exception, such as a null result from getInstaMedia, skips the rest of this block,
        // so the views that follow keep the values from the previous bind.
        try {
            IG_4_ShortcodeMedia igShortCode = historyData.getInstaMedia();
            // The name and icon are replaced only when an owner exists; otherwise they keep
            // whatever was bound last.
            if (igShortCode.getOwner() != null) {
                mUserName.setText(igShortCode.getOwner().getUsername());
                Picasso.with(mIcon.getContext()).load(igShortCode.getOwner().getProfilePicUrl()).placeholder(R.drawable.ic_igetter_orange).error(R.drawable.ic_notification_igetter).into(mIcon);
            }
            if (igShortCode.getImageUrl() != null) {
                Picasso.with(mImage.getContext()).load(igShortCode.getImageUrl()).error(R.drawable.ic_broken_link).into(mImage);
            }
            if (igShortCode.isVideo()) {
                mBtnPlay.setVisibility(View.VISIBLE);
                // Only the source is set here; playback starts when play is pressed.
                mVideo.setVideoURI(Uri.parse(igShortCode.getVideoUrl()));
                mVideo.setVisibility(View.VISIBLE);
            } else {
                // For an image post, a video still running from the previous bind is stopped
                // before the player is hidden.
                if (mVideo.isPlaying()) {
                    mVideo.stopPlayback();
                }
                mVideo.setVisibility(View.GONE);
                mBtnPlay.setVisibility(View.GONE);
            }
            // A null or empty path means not yet downloaded. A saved path shows the done button
            // and hides every progress view.
            if (historyData.getDownloadedPath() == null || "".equals(historyData.getDownloadedPath())) {
                mBtnDownload.setVisibility(View.VISIBLE);
                mBtnDownloadDone.setVisibility(View.GONE);
            } else {
                mBtnDownload.setVisibility(View.GONE);
                mBtnDownloadDone.setVisibility(View.VISIBLE);
                mDownloadProgress.setVisibility(View.GONE);
                mDownloadPercent.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
            int downloadProgress = historyData.getDownloadProgress();
            // Zero and anything from 100 up clear the progress views. A value from 1 to 99 leaves
            // them untouched, so a row mid-download keeps what updateProgressOfDownload last
            // showed on this holder.
            if (downloadProgress == 0 || downloadProgress >= 100) {
                mDownloadProgress.setVisibility(View.GONE);
                mDownloadProgress.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mDownloadPercent.setVisibility(View.GONE);
            }
            User user = historyData.getProfileUser();
            // Without a profile the panel and spinner are hidden and the icon offers expand. With
            // a profile the panel is filled and shown expanded right away.
            if (user == null) {
                vProfileProgressBar.setVisibility(View.GONE);
                vProfileLayout.setVisibility(View.GONE);
                vProfileIconShowHide.setImageResource(R.drawable.ic_action_expand_more);
            } else {
                vProfileIconShowHide.setImageResource(R.drawable.ic_action_collapse_less);
                if (user.getProfilePicUrlHd() != null) {
                    Picasso.with(mImage.getContext()).load(user.getProfilePicUrlHd()).error(R.drawable.ic_notification_igetter).into(vProfileIcon);
                }
                String bio = user.getBiography();
                if (bio != null) {
                    vProfileBio.setText(bio);
                    vProfileBio.setVisibility(View.VISIBLE);
                } else {
                    vProfileBio.setText("");
                    vProfileBio.setVisibility(View.GONE);
                }
                String external = user.getExternalUrl();
                if (external != null) {
                    vProfileWeb.setText(external);
                    Linkify.addLinks(vProfileWeb, Linkify.WEB_URLS);
                    vProfileWeb.setVisibility(View.VISIBLE);
                } else {
                    vProfileWeb.setVisibility(View.GONE);
                }
                // The separator shows when the bio or the website has text. A bio that is non-null
                // but empty is still made visible above, yet it does not count here.
                vProfileSeparator.setVisibility(
                        !TextUtils.isEmpty(bio) || !TextUtils.isEmpty(external)
                                ? View.VISIBLE : View.GONE);
                String userName = user.getFullName();
                // Full name falls back to username; for example, full name "" and username "abc"
                // shows "abc", and if both are empty the field is hidden.
                userName = TextUtils.isEmpty(userName) ? user.getUsername() : userName;
                if (TextUtils.isEmpty(userName)) {
                    vProfileUsername.setVisibility(View.GONE);
                } else {
                    vProfileUsername.setText(userName);
                    vProfileUsername.setVisibility(View.VISIBLE);
                }
                vProfileProgressBar.setVisibility(View.GONE);
                vProfileLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A value from 0 to 99 shows the percent text, the horizontal bar and the spinner, and hides
     * both the download and done buttons; for example, 42 shows "42%". Any other value hides the
     * progress views. Only -1 brings back the download button, so 100 leaves both buttons hidden
     * until bindView shows done from the saved path.
     */
    public void updateProgressOfDownload(int progress) {
        if (progress >= 0 && progress < 100) {
            mDownloadPercent.setVisibility(View.VISIBLE);
            mDownloadPercent.setText(progress + "%");
            mDownloadProgress.setVisibility(View.VISIBLE);
            mDownloadProgress.setProgress(progress);
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnDownload.setVisibility(View.GONE);
            mBtnDownloadDone.setVisibility(View.GONE);
        } else {
            mDownloadProgress.setVisibility(View.GONE);
            mDownloadProgress.setProgress(0);
            mProgressBar.setVisibility(View.GONE);
            mDownloadPercent.setVisibility(View.GONE);
            if (progress == -1) {
                mBtnDownload.setVisibility(View.VISIBLE);
            }
        }

    }
}
