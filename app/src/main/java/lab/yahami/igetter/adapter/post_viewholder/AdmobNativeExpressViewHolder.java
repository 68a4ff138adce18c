/*
 * Builds a RecyclerView row that shows one native express ad: the constructor shows the container,
 * hides the ad view, attaches a listener and then starts loading an ad right away. From then on
 * the listener decides what the user sees. A loaded ad starts the fade-in of the ad view, a failed
 * load hides the whole container, and other events are only logged.
 */
package lab.yahami.igetter.adapter.post_viewholder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import lab.yahami.igetter.R;
import lab.yahami.igetter.utils.AnimUtils;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.igetter.utils.Configs;
import lab.yahami.igetter.utils.ViewUtils;

public class AdmobNativeExpressViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = AdmobNativeExpressViewHolder.class.getSimpleName();
    private NativeExpressAdView mNativeAdView;
    private LinearLayout mContainer;

    public AdmobNativeExpressViewHolder(View itemView) {
        super(itemView);

        //show container
        ViewUtils.setLayoutVisibility(TAG,true, (mContainer = itemView.findViewById(R.id.container)));

        //adview default visibility gone
        mNativeAdView = itemView.findViewById(R.id.adNativeExpressView);
        // The ad view stays hidden until onAdLoaded starts its fade-in.
        mNativeAdView.setVisibility(View.GONE);
        //google mobile ads -> native express ad request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // Requests from the fixed id above and from every id in Configs.TEST_DEVICES are marked as
        // test requests.
        for(String deviceId : Configs.TEST_DEVICES) {
            adRequestBuilder.addTestDevice(deviceId);
        }


        // The listener is set before loadAd so the result of this first load reaches these
        // callbacks.
        mNativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AppLog.i(TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppLog.i(TAG, "onAdFailedToLoad " + errorCode);

                //hide container
                ViewUtils.setLayoutVisibility(TAG, false, mContainer);

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AppLog.i(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLog.i(TAG, "onAdLoaded");
                AnimUtils.showAnimationFadeIn(mNativeAdView);
            }
        });

        // Loading happens only in the constructor, so each new holder sends one request and
        // rebinding a recycled holder does not load again here.
        mNativeAdView.loadAd(adRequestBuilder.build());
    }

}
