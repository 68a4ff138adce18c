/*
 * Serializable record of one saved post: its page URL, the parsed media, the save time, the video
 * and bookmark flags, the local path, a download progress value and the profile user. One
 * constructor covers a newly fetched post with only a URL and media; the other restores a full
 * entry. Everything else is filled or changed through accessors. Setters return void except
 * setDownloadedPath, which returns this for chaining. Java serialization of an instance succeeds
 * only if each non-null field value is itself serializable.
 */
package lab.yahami.igetter.database.model.history;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.profile_model.User;

public class HistoryData implements Serializable {

    public HistoryData() {

    }

    private boolean							mIsVideo;

    private User                            mProfileUser;

    private boolean							mIsBookmarked;
    
    private long 							mSavedDate;

    /**
     * Starts at 0; the class enforces no range, so any value passed to setDownloadProgress is
     * stored as is.
     */
    private int					            mDownloadProgress = 0;

    private String							mDownloadedPath;

    private String 							mPostUrl;
    
    private IG_4_ShortcodeMedia 			mInstaMedia;

    /**
     * Stays null until setUrlQueueList is called, so getUrlQueueList returns null for entries
     * built by either constructor.
     */
    private List<HashMap<String,Object>>    mUrlQueueList = null;

    /**
     * Leaves savedDate at 0, both flags false, and downloadedPath and the profile user null.
     */
    public HistoryData(String postUrl, IG_4_ShortcodeMedia media) {
        mPostUrl = postUrl;
        mInstaMedia = media;
    }

    public HistoryData(IG_4_ShortcodeMedia mInstaMedia, String postUrl, long savedDate, boolean isVideo, boolean isBookmarked, String downloadedPath) {
        this.mInstaMedia = mInstaMedia;
        this.mPostUrl = postUrl;
        this.mSavedDate = savedDate;
        this.mIsVideo = isVideo;
        this.mIsBookmarked = isBookmarked;
        this.mDownloadedPath = downloadedPath;
    }

    public void setUrlQueueList(List<HashMap<String,Object>> urlListQueue) {
        this.mUrlQueueList = urlListQueue;
    }

    public List<HashMap<String,Object>> getUrlQueueList() {
        return mUrlQueueList;
    }
    
    public IG_4_ShortcodeMedia 	  	getInstaMedia() {
        return mInstaMedia;
    }
    
    public void                   	setInstaMedia(IG_4_ShortcodeMedia instaMedia) {
        this.mInstaMedia = instaMedia;
    }
    
    public String 			      	getPostUrl() {
        return mPostUrl;
    }

    public void                   	setPostUrl(String postUrl) {
        this.mPostUrl = postUrl;
    }
    
    public long 				  	getSavedDate() {
        return mSavedDate;
    }
    
    public void 					setSavedDate(long time) {
        this.mSavedDate = time;
    }

    public boolean					isVideo() {
        return mIsVideo;
    }
    
    public void					    setIsVideo(boolean isVid) {
        this.mIsVideo = isVid;
    }
    
    public boolean				  	isIsBookmarked() {
        return mIsBookmarked;
    }
    
    public void					    setIsBookmarked(boolean isBK) {
        this.mIsBookmarked = isBK;
    }

    public String                   getDownloadedPath() {
        return mDownloadedPath;
    }

    public HistoryData              setDownloadedPath(String downloadedPath) {
        this.mDownloadedPath = downloadedPath;
        return this;
    }

    public void                     setDownloadProgress(int progress) { mDownloadProgress = progress; }

    public int                      getDownloadProgress() { return mDownloadProgress; }

    public User getProfileUser() {
        return mProfileUser;
    }

    public void setProfileUser(User profileUser) {
        mProfileUser = profileUser;
    }
}
