/*
 * Streams an XML ad response through a pull parser and builds one AdCommon per AD element from the
 * child tags that follow its start tag. The ad in progress lives in a local between the AD start
 * and end tags and is appended to the list on the end tag. Errors are logged, the list built so
 * far is returned, and the input stream is closed in every case.
 */
package com.sohu.news.ads.sdk.parser;

import android.text.TextUtils;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.OffsetTracking;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdXmlParser extends BaseParser<InputStream, List<AdCommon>> {

    @Override
    public List<AdCommon> parse(InputStream is) {
        return parseAdList(is);
    }

    public List<AdCommon> parseAdList(InputStream xml) {
        // The ad under construction; null outside an AD element.
        AdCommon ad = null;
        // Stays null, and null is returned, if creating the parser or setting its input throws
        // before START_DOCUMENT is handled.
        List<AdCommon> ads = null;
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            pullParser.setInput(xml, "UTF-8");
            int event = pullParser.getEventType();
            while (XmlPullParser.END_DOCUMENT != event) {
                // getName is null for document and text events; equalsIgnoreCase then gives false,
                // so those events change nothing.
                String nodeName = pullParser.getName();
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    ads = new ArrayList<AdCommon>();
                    break;
                case XmlPullParser.START_TAG:

                    if ("AD".equalsIgnoreCase(nodeName)) {
                        ad = new AdCommon();
                        // Tag names are compared ignoring case, so AD, Ad and ad all open a new
                        // ad.
                        ad.setType(pullParser.getAttributeValue(null, "type"));

                    } else if ("Error".equalsIgnoreCase(nodeName)) {
                        // nextText leaves the parser on this element's end tag, and the next() at
                        // the loop end steps past it, so such end tags never reach the END_TAG
                        // case.
                        ad.setError(pullParser.nextText());

                    } else if ("Impression".equalsIgnoreCase(nodeName)) {
                        // Impression URLs are trimmed; the other text values are stored as read.
                        ad.getImpression().add(pullParser.nextText().trim());

                    } else if ("VASTAdTagURI".equalsIgnoreCase(nodeName)) {
                        ad.setVASTAdTagURI(pullParser.nextText());

                    } else if ("Companion".equalsIgnoreCase(nodeName)) {
                        ad.setWidth(pullParser.getAttributeValue(null, "width"));
                        ad.setHeight(pullParser.getAttributeValue(null,
                                "height"));
                    } else if ("CompanionAds".equalsIgnoreCase(nodeName)) {
                        ad.setMore(pullParser.getAttributeValue(null,
                                "more"));
                    } else if ("CompanionClickThrough".equalsIgnoreCase(nodeName)) {
                        // Click-through and static resource are kept only if no VASTAdTagURI was
                        // read earlier in the same ad, so tag order in the document matters.
                        if(TextUtils.isEmpty(ad.getVASTAdTagURI())){//如果为第三方广告，此区域均不处理
                            ad.setClickThrough(pullParser.nextText());
                        }

                    } else if ("CompanionClickTracking"
                            .equalsIgnoreCase(nodeName)) {
                        // Each click tracker keeps the id attribute as its event and the element
                        // text as its URL.
                        String click_acbid_id = pullParser.getAttributeValue(
                                null, "id");
                        OffsetTracking clicktracker = new OffsetTracking();
                        clicktracker.setEvent(click_acbid_id);
                        clicktracker.setTrackingUrl(pullParser
                                .nextText());
                        ad.getClickTrackings().add(clicktracker);// 追踪数据

                    } else if ("StaticResource".equalsIgnoreCase(nodeName)) {
                        if(AdUtils.isEmpty(ad.getVASTAdTagURI())){
                            ad.setStaticResource(pullParser.nextText());
                        }

                    } else if ("AdParams".equalsIgnoreCase(nodeName)) {
                        ad.setAdStyle(pullParser.getAttributeValue(null, "adStyle"));
                        ad.setPoscode(pullParser.getAttributeValue(null,"postCode"));
                    }else if ("Tracking".equalsIgnoreCase(nodeName)) {
                        OffsetTracking tracker = new OffsetTracking();
                        String videoAcbid = pullParser.getAttributeValue(
                                null, "id");
                        String track_type = pullParser.getAttributeValue(
                                null, "event");
                        tracker.setEvent(videoAcbid);
                        tracker.setTrackingUrl(pullParser.nextText());
                        // Trackers whose event attribute is av go to the av list. Any other value,
                        // including a missing one, goes to the general list, and the event
                        // attribute itself is not stored.
                        if("av".equalsIgnoreCase(track_type)){
                            ad.getAvTrackings().add(tracker);// 追踪数据的列表
                        }else{
                             ad.getTrackings().add(tracker);// 追踪数据的列表
                        }

                    }else if("AltText".equalsIgnoreCase(nodeName)){
                        ad.setAltText(pullParser.nextText());
                    } else if("TitleText".equalsIgnoreCase(nodeName)){
                        ad.setTitleText(pullParser.nextText());
                    }else if("DspResource".equalsIgnoreCase(nodeName)){
                        ad.setDspResource(pullParser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the AD end tag matters: the ad is added and cleared so the next AD
                    // starts fresh.
                    if ("AD".equalsIgnoreCase(nodeName)) {
                        ads.add(ad);// 将一个广告节点加载进去
                        ad = null;

                    }
                    break;
                }
                event = pullParser.next();
            }
        } catch (Exception ex) {
            // After a failure the partial list is returned without the ad that was in progress.
            Logger.error(ex);
        }finally{
            if(xml!=null){
                try {
                    xml.close();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
        return ads;
    }

}
