/*
 * Exercises the ad SDK from the host side. onCreate stacks three fixed-size frames, prepares the
 * SDK, then requests a display ad, a banner, a splash ad and a video pre-roll, printing every
 * callback under a tag that names its loader. Each request url is the intent's server address
 * followed by a path. A display success chains a JSON-loader call on its tracking map. The
 * start-page reply, whether success or failure, chains the pause-ad request on the same video
 * loader. Player acts as the host's video player, and its position is the number of milliseconds
 * since playAd.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sohu.news.ads.display.iterface.IDisplayCallback;
import com.sohu.news.ads.display.iterface.IDisplayLoader;
import com.sohu.news.ads.display.model.ResourceModel;
import com.sohu.news.ads.sdk.SdkFactory;
import com.sohu.news.ads.sdk.event.AdsError;
import com.sohu.news.ads.sdk.event.AdsManagerWrapper;
import com.sohu.news.ads.sdk.iterface.IAdErrorEventListener;
import com.sohu.news.ads.sdk.iterface.IAdsLoadedListener;
import com.sohu.news.ads.sdk.iterface.IBannerAdListener;
import com.sohu.news.ads.sdk.iterface.ILoader;
import com.sohu.news.ads.sdk.iterface.IOpenLoader;
import com.sohu.news.ads.sdk.iterface.IVideoAdPlayer;
import com.sohu.news.ads.sdk.iterface.OpenAdCallBack;
import com.sohu.news.ads.sdk.iterface.PopWindowCallback;
import com.sohu.news.ads.sdk.iterface.StartPageCallBack;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdRequestComponent;
import com.sohu.news.ads.sdk.model.RequestComponent;
import com.sohu.news.ads.sdk.model.ShareDataBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app's part: prepares the SDK, asks each loader once against the server named by the
 * intent's "server" extra, and prints what each callback returns.
 */
public class ExampleActivity extends Activity {

    /** The host's video player: "plays" a media url, its position following the clock. */
    static class Player implements IVideoAdPlayer {
        /**
         * Clock reading taken at the last playAd. Before any playAd it is 0, so the reported
         * position is then the whole uptime.
         */
        private long startedAt;

        @Override
        public void playAd(String url) {
            startedAt = SystemClock.uptimeMillis();
            print("pre-roll", "player plays " + url);
        }

        /**
         * Milliseconds since playAd, cast to int. AdsManager rounds this to seconds, so a reading
         * of 1500 ms counts as second 2.
         */
        @Override
        public int getCurrentPosition() {
            return (int) (SystemClock.uptimeMillis() - startedAt);
        }

        /**
         * AdsManager calls this once, after its last ad has been played.
         */
        @Override
        public void playContent() {
            print("pre-roll", "player back to the content");
        }
    }

    /**
     * Read from the intent's "server" extra in onCreate, before any request is made. If the extra
     * is absent this is null, and every url then starts with "null".
     */
    private String server;

    /**
     * Static, so the static Player class can use it too. Writes "[loader] text" to standard out.
     */
    static void print(String loader, String what) {
        System.out.println("[" + loader + "] " + what);
    }

    /**
     * Returns a new map on every call, holding only url = server + path, so a caller can add its
     * own keys without affecting other requests.
     */
    private HashMap<String, String> params(String path) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", server + path);
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = getIntent().getStringExtra("server");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout splash = new FrameLayout(this);
        FrameLayout banner = new FrameLayout(this);
        FrameLayout video = new FrameLayout(this);
        // Sizes are raw pixels, not dp: 720x400 for the splash and video frames and 720x200 for
        // the banner, stacked vertically.
        root.addView(splash, new LinearLayout.LayoutParams(720, 400));
        root.addView(banner, new LinearLayout.LayoutParams(720, 200));
        root.addView(video, new LinearLayout.LayoutParams(720, 400));
        setContentView(root);

        // The SDK is prepared here, before any loader below is created.
        SdkFactory.getInstance().prepare(this, "news", null);
        // One try covers all four requests in order, so an exception thrown while making one
        // request skips the requests after it.
        try {
            display();
            banner(banner);
            splash(splash);
            videoAds(video);
        } catch (Exception e) {
            print("host", "failed: " + e);
        }
    }

    /**
     * Unlike the other requests, the host url is adLoad's first argument, and the params carry
     * only itemspaceid.
     */
    private void display() throws Exception {
        final IDisplayLoader loader = SdkFactory.getInstance().createDisplayLoader();
        HashMap<String, String> params = new HashMap<>();
        params.put("itemspaceid", "12233");
        loader.adLoad(server + "/display.json", params, new IDisplayCallback() {
            @Override
            public void onSuccess(ResourceModel rm) {
                print("display", "onSuccess " + rm.resourceMap);
                // The same ResourceModel received in onSuccess is handed back for adShow.
                loader.adShow(rm);
                // Has its own catch, so a JSON-loader failure is printed under the json tag
                // instead of escaping the display callback.
                try {
                    Map<String, String> json = SdkFactory.getInstance().createJsonAdsLoader()
                            .adLoad(rm.trackingMap);
                    print("json", "adLoad " + json);
                } catch (Exception e) {
                    print("json", "failed: " + e);
                }
            }

            @Override
            public void onFail() {
                print("display", "onFail");
            }
        });
    }

    private void banner(FrameLayout parent) {
        HashMap<String, String> map = params("/banner.xml");
        // poscode is added alongside the url entry that params already put in.
        map.put("poscode", "7");
        SdkFactory.getInstance().createBannerAdLoader().loadBannerAd(parent, this, map, false,
                new IBannerAdListener() {
                    @Override
                    public void onBannerAdShow() {
                        print("banner", "onBannerAdShow");
                    }

                    @Override
                    public void onError(String msg) {
                        print("banner", "onError " + msg);
                    }
                });
    }

    private void splash(FrameLayout parent) throws Exception {
        IOpenLoader loader = SdkFactory.getInstance().createOpenLoader(this);
        // The view is placed in the splash frame before the request is made.
        loader.createView(parent);
        AdRequestComponent component = new AdRequestComponent();
        component.setHost(server + "/open.json");
        loader.requestOpenAd(component, new OpenAdCallBack() {
            @Override
            public void onLoadComplete(ShareDataBean shareData) {
                print("splash", "onLoadComplete image=" + shareData.getImageUrl());
            }

            @Override
            public void onNext() {
                print("splash", "onNext");
            }
        }, true);
    }

    private void videoAds(final FrameLayout container) throws Exception {
        final ILoader loader = SdkFactory.getInstance().createAdsLoader(this);
        loader.addAdsLoadedListener(new IAdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerWrapper wrapper) {
                print("pre-roll", "onAdsManagerLoaded");
                // The wrapper is started as soon as it arrives, with no further host step.
                wrapper.start();
            }
        });
        loader.addAdErrorListener(new IAdErrorEventListener() {
            @Override
            public void onAdsLoadedError(AdsError error) {
                print("pre-roll", "onAdsLoadedError " + error);
            }
        });
        // Each request gets a new Player, so its startedAt is independent of any other request.
        loader.requestAds(new RequestComponent(container, new Player()), params("/preroll.xml"));

        // One loader delivers one request at a time: the pause ad is asked for after the start-page ad.
        loader.requestStartPageAd(params("/startpage.xml"), new StartPageCallBack() {
            @Override
            public void onSuccess(AdCommon ads) {
                print("start-page", "onSuccess image=" + ads.getStaticResource());
                // Both branches go on to the pause ad, so it is requested whether or not a
                // start-page ad came back.
                pause(loader, container);
            }

            @Override
            public void onFail() {
                print("start-page", "onFail");
                pause(loader, container);
            }
        });
    }

    /**
     * Has its own try, so an exception from requestPauseAd is printed under the pause tag instead
     * of propagating into the start-page callback.
     */
    private void pause(ILoader loader, FrameLayout container) {
        try {
            loader.requestPauseAd(this, container, params("/pause.xml"), new PopWindowCallback() {
                @Override
                public void onOpenResult(boolean isOpened) {
                    print("pause", "onOpenResult " + isOpened);
                }

                @Override
                public void onClosed() {
                    print("pause", "onClosed");
                }
            });
        } catch (Exception e) {
            print("pause", "failed: " + e);
        }
    }
}
