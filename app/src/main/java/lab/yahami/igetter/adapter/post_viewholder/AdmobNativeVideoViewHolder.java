/*
 * Builds a RecyclerView row for a native express ad that may carry video. The constructor shows
 * the container, hides the ad view, sets video to start muted, registers video and ad callbacks,
 * and loads one ad last. The video controller is taken from the ad view once the options are set
 * and is shared with the ad listener. On load, the listener checks for video content and fades the
 * ad view in either way.
 */
package lab.yahami.igetter.adapter.post_viewholder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

import lab.yahami.igetter.R;
import lab.yahami.igetter.utils.AnimUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.Configs;
import lab.yahami.igetter.utils.ViewUtils;

public class AdmobNativeVideoViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = AdmobNativeVideoViewHolder.class.getSimpleName();
    private NativeExpressAdView mNativeAdView;
    private LinearLayout mContainer;

    /**
     * This is read in onAdLoaded to tell ads with a video asset from those without.
     */
    private VideoController mVideoController;

    public AdmobNativeVideoViewHolder(View itemView) {
        super(itemView);

        //show container
        ViewUtils.setLayoutVisibility(TAG,true, (mContainer = itemView.findViewById(R.id.container)));

        //adview default visibility gone
        mNativeAdView = itemView.findViewById(R.id.adNativeExpressView);
        mNativeAdView.setVisibility(View.GONE);

        //Native Video Ad View Options
        mNativeAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());
        // It is fetched after setVideoOptions and before loadAd, so the lifecycle callbacks are in
        // place when the first ad plays.
        mVideoController = mNativeAdView.getVideoController();
        mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                AppLog.d(TAG, "Video playback is finished.");
                super.onVideoEnd();
            }
        });
        mNativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Both branches reach the fade-in below; hasVideoContent only chooses which
                // message is logged.
                if (mVideoController.hasVideoContent()) {
                    AppLog.d(TAG, "Received an ad that contains a video asset.");
                } else {
                    AppLog.d(TAG, "Received an ad that does not contain a video asset.");
                }
                //show adview animation fade in
                AnimUtils.showAnimationFadeIn(mNativeAdView);
            }
        });

        //google mobile ads -> native express ad request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // Requests from the fixed id above and from every id in Configs.TEST_DEVICES are marked as
        // test requests.
        for(String deviceId : Configs.TEST_DEVICES) {
            adRequestBuilder.addTestDevice(deviceId);
        }
        // This is called last, after the muted-start option and both callbacks are set, so the
        // request uses them.
        mNativeAdView.loadAd(adRequestBuilder.build());
    }

}
