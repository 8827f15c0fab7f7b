/*
 * Turns ad XML fetched through Downloader into model objects: a list of AdsResponse, a single
 * AdCommon, or a list of AdCommon. Each public fetch method opens a stream for the url and ad
 * space, then hands it to a matching private parser, which closes it when done. Every parser walks
 * XmlPullParser events in one pass. A START_TAG named AD (matched case-insensitively, like every
 * tag) creates the current model object, and later tags fill it in. The list parsers append that
 * object at the matching END_TAG. Parse errors are logged rather than thrown, so callers get
 * whatever was built before the failure.
 */
package com.sohu.news.ads.sdk.helper;

import android.text.TextUtils;

import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdsResponse;
import com.sohu.news.ads.sdk.model.OffsetTracking;
import com.sohu.news.ads.sdk.model.Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 广告解析类
 */
public class AdParser {
	
	/**
	 * Created lazily by getInstance; the parser keeps no other state, so calls share nothing but
	 * this reference.
	 */
	private static AdParser instance;
	
	private AdParser(){
		
	}
	
	public static AdParser getInstance(){
		if(instance == null){
			instance = new AdParser();
		}
		return instance;
	}

	/**
	 * VAST的HH:mm:ss时间换算成总秒数
	 */
	private static int toSeconds(String time) throws ParseException {
		// Converts clock text to a total number of seconds; for example "00:01:30" gives 0*3600 +
		// 1*60 + 30 = 90. Text that does not fit the pattern throws ParseException, which callers
		// handle themselves.
		Date date = new SimpleDateFormat("HH:mm:ss").parse(time);
		return date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();
	}
	
	/**
	 * Fetch AdsResponses
	 */
	public ArrayList<AdsResponse> fetchAdsResponses(String url, String adspaceId){
		// Stays null when openStream returns null or throws; otherwise it is whatever
		// parseAdsResponses built.
		ArrayList<AdsResponse> list = null;
		try{
			// The catch below also covers failures inside openStream, so this method never throws.
			InputStream is = Downloader.getInstance().openStream(url, adspaceId);
			if(is != null){
				list = parseAdsResponses(is);
			}
		}catch(Exception e){
			Logger.printStackTrace(e);
		}
		return list;
	}
	
	/**
	 * Convert Inputstream to AdsResponse list.
	 */
	private ArrayList<AdsResponse> parseAdsResponses(InputStream is) {
		XmlPullParser parser;
		ArrayList<AdsResponse> list = null;
		AdsResponse response = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "UTF-8");
			// The first event is START_DOCUMENT, so the list exists before any AD tag is handled.
			int eventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != eventType){
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<AdsResponse>();
					break;
				case XmlPullParser.START_TAG:
					if("AD".equalsIgnoreCase(tagName)){
						response = new AdsResponse();
						
						try {
							// A missing or non-numeric sequence attribute makes parseInt throw;
							// the error is logged and the response keeps its default sequence.
							response.setAdSequence(Integer.parseInt(parser.getAttributeValue(null,"sequence")));
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
						
					}else if("AdSystem".equalsIgnoreCase(tagName)){
						// These field tags assume an open AD element; outside one, response is
						// null and the resulting exception ends the parse via the outer catch,
						// returning the ads completed so far.
						response.setAdSystem(parser.nextText());
					}else if("AdTitle".equalsIgnoreCase(tagName)){
						response.setAdTitle(parser.nextText());
					}else if("Impression".equalsIgnoreCase(tagName)){
						// Each Impression tag adds one entry, so repeated impressions accumulate
						// in document order.
						response.getImpression().add(parser.nextText().trim());
					}else if("Duration".equalsIgnoreCase(tagName)){
						String value = parser.nextText();
						try {
							// An unparseable duration is stored as 0 instead of dropping the ad.
							response.setDuration(toSeconds(value));
						} catch (ParseException e) {
							response.setDuration(0);
							Logger.printStackTrace(e);
						}
					}else if("Tracking".equalsIgnoreCase(tagName)){
						
						String value;
						try {
							value = parser.getAttributeValue(null,"event");
						} catch (Exception e) {
							Logger.printStackTrace(e);
							value = null;
						}
						// Tracking tags without an event attribute are skipped without reading
						// their text; the loop then sees that text as an ignored event. Event
						// names not listed below are skipped the same way.
						if(value != null && !"".equalsIgnoreCase(value)){
							if("creativeView".equalsIgnoreCase(value)){
								response.setCreativeView(parser.nextText().trim());
							}else if("start".equalsIgnoreCase(value)){
								response.setStart(parser.nextText().trim());
							}else if("midpoint".equalsIgnoreCase(value)){
								response.setMidpoint(parser.nextText().trim());
							}else if("firstQuartile".equalsIgnoreCase(value)){
								response.setFirstQuartile(parser.nextText().trim());
							}else if("thirdQuartile".equalsIgnoreCase(value)){
								response.setThirdQuartile(parser.nextText().trim());
							}else if("complete".equalsIgnoreCase(value)){
								response.setComplete(parser.nextText().trim());
							}else if ("progress".equalsIgnoreCase(value)) {
								OffsetTracking offsetTracking = new OffsetTracking();
								// Both attributes must be read before nextText, because nextText
								// moves the parser past this start tag.
								String offsetValue = parser.getAttributeValue(null,"offset");
								String eventValue = parser.getAttributeValue(null,"id");
								String url = parser.nextText().trim();
								// A malformed offset throws before the entry is added, so that
								// progress tracker is dropped entirely; a missing offset or id
								// just leaves the field unset.
								try {
									if(AdUtils.isNotEmpty(offsetValue)){
										offsetTracking.setOffset(toSeconds(offsetValue));
									}
									if(AdUtils.isNotEmpty(eventValue)){
										offsetTracking.setEvent(eventValue);
									}
									offsetTracking.setTrackingUrl(url);
									response.getSdkTracking().add(offsetTracking);
								} catch (ParseException e) {
									Logger.printStackTrace(e);
								}
							}
						}
						
					}else if("ClickThrough".equalsIgnoreCase(tagName)){
						response.setClickThrough(parser.nextText().trim());
					}else if("ClickTracking".equalsIgnoreCase(tagName)){
						Tracking tracking = new Tracking();
						tracking.setEvent(parser.getAttributeValue(null, "id"));
						tracking.setTrackingUrl(parser.nextText().trim());
						response.getSdkClickTracking().add(tracking);
					}else if("MediaFile".equalsIgnoreCase(tagName)){
						response.setMediaFile(parser.nextText().trim());
					}
					break;
				case XmlPullParser.END_TAG:
					if("AD".equalsIgnoreCase(tagName)){
						// Closing AD commits the response and clears it, so later field tags need
						// a new AD to attach to.
						list.add(response);
						response = null;
					}
					break;
				default:
					break;
				}
				// After nextText the parser sits on the field's END_TAG, so next() moves beyond
				// the element; that END_TAG is not AD and is ignored.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}finally{
			try {
				// Closing here covers both normal completion and every caught error.
				is.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		return list;
	}
	
	public AdCommon fetchAdCommon(String url, String adspaceId){
		AdCommon ac = null;
		// Unlike fetchAdsResponses, an exception from openStream is not caught here and reaches
		// the caller.
		InputStream is = Downloader.getInstance().openStream(url, adspaceId);
		if(is != null){
			ac = parseAdCommon(is);
		}
		return ac;
	}
	
	/**
	 * Builds one object only: each AD tag replaces ac, so when several ads are present, the fields
	 * read after the last AD land in a fresh object and earlier ones are lost. Returns null if no
	 * AD tag appears.
	 */
	private AdCommon parseAdCommon(InputStream is) {
		XmlPullParser parser;
		AdCommon ac = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != eventType){
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("AD".equalsIgnoreCase(tagName)){
						ac = new AdCommon();
					}else if("Impression".equalsIgnoreCase(tagName)){
						ac.getImpression().add(parser.nextText().trim());
					}else if("NonLinearClickThrough".equalsIgnoreCase(tagName)){
						ac.setClickThrough(parser.nextText().trim());
					}else if("NonLinearClickTracking".equalsIgnoreCase(tagName)){
						String event = parser.getAttributeValue(null, "id");
						OffsetTracking offsetTracking = new OffsetTracking();
						offsetTracking.setEvent(event);
						offsetTracking.setTrackingUrl(parser.nextText().trim());
						// Non-linear click trackers go into the click tracking list, keyed by
						// their id attribute.
						ac.getClickTrackings().add(offsetTracking);
					}else if("StaticResource".equalsIgnoreCase(tagName)){
						ac.setStaticResource(parser.nextText().trim());
					}else if("Tracking".equalsIgnoreCase(tagName)){
						// A failure while reading a single Tracking tag is logged here, so parsing
						// continues with the next tag.
						try {
							OffsetTracking offsetTracking = new OffsetTracking();
							String id = parser.getAttributeValue(null, "id");
							offsetTracking.setEvent(id);
							offsetTracking.setTrackingUrl(parser.nextText().trim());
							ac.getTrackings().add(offsetTracking);
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		return ac;
	}
	
	
	/**
	 * Fetch AdCommon List
	 */
	public List<AdCommon> fetchAdCommonList(String url, String adspaceId){
		List<AdCommon> list = null;
		// As in fetchAdCommon, exceptions from openStream propagate to the caller.
		InputStream is = Downloader.getInstance().openStream(url, adspaceId);
		if(is != null){
			list = parseAdCommonList(is);
		}
		return list;
	}
	
	/**
	 * Convert Inputstream to AdCommon list.
	 */
	private List<AdCommon> parseAdCommonList(InputStream is) {
		List<AdCommon> acList = null;
		AdCommon ac = null;
		try{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != eventType){
				String tagName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					acList = new ArrayList<AdCommon>();
					break;
				case XmlPullParser.START_TAG:
					if("AD".equalsIgnoreCase(tagName)){
						ac = new AdCommon();
						// The type attribute is read from the AD tag itself; it is null when
						// absent.
						ac.setType(parser.getAttributeValue(null, "type"));
					}else if("Error".equalsIgnoreCase(tagName)){
						ac.setError(parser.nextText());
					}else if("Impression".equalsIgnoreCase(tagName)){
						ac.getImpression().add(parser.nextText().trim());
					}else if("VASTAdTagURI".equalsIgnoreCase(tagName)){
						// Unlike most text fields here, Error and VASTAdTagURI text is stored
						// without trimming.
						ac.setVASTAdTagURI(parser.nextText());
					}else if("Companion".equalsIgnoreCase(tagName)){
						ac.setWidth(parser.getAttributeValue(null, "width"));
						ac.setHeight(parser.getAttributeValue(null, "height"));
					}else if("CompanionAds".equalsIgnoreCase(tagName)){
						ac.setMore(parser.getAttributeValue(null, "more"));
					}else if("CompanionClickThrough".equalsIgnoreCase(tagName)){
						// The click-through is taken only if no VASTAdTagURI has been read for
						// this ad yet, so a VASTAdTagURI that comes later in the document does not
						// suppress it. A skipped tag's text passes through the loop unused.
						if(TextUtils.isEmpty(ac.getVASTAdTagURI())){
							ac.setClickThrough(parser.nextText());
						}
					}else if("CompanionClickTracking".equalsIgnoreCase(tagName)){
						String id = parser.getAttributeValue(null, "id");
						OffsetTracking offsetTracking = new OffsetTracking();
						offsetTracking.setEvent(id);
						offsetTracking.setTrackingUrl(parser.nextText());
						ac.getClickTrackings().add(offsetTracking);
					}else if("StaticResource".equalsIgnoreCase(tagName)){
						// Same ordering rule as the companion click-through: the static resource
						// is kept only while no VASTAdTagURI has been seen.
						if(!AdUtils.isNotEmpty(ac.getVASTAdTagURI())){
							ac.setStaticResource(parser.nextText());
						}
					}else if("AdParams".equalsIgnoreCase(tagName)){
						ac.setAdStyle(parser.getAttributeValue(null, "adStyle"));
						// The attribute named postCode is stored through setPoscode.
						ac.setPoscode(parser.getAttributeValue(null, "postCode"));
					}else if("Tracking".equalsIgnoreCase(tagName)){
						OffsetTracking offsetTracking = new OffsetTracking();
						String id = parser.getAttributeValue(null, "id");
						String event = parser.getAttributeValue(null, "event");
						offsetTracking.setEvent(id);
						offsetTracking.setTrackingUrl(parser.nextText());
						// The event attribute only chooses the target list ("av" versus everything
						// else, including null), while the id attribute becomes the tracker's
						// event.
						if("av".equalsIgnoreCase(event)){
							ac.getAvTrackings().add(offsetTracking);
						}else{
							ac.getTrackings().add(offsetTracking);
						}
					}else if("AltText".equalsIgnoreCase(tagName)){
						ac.setAltText(parser.nextText());
					}else if("TitleText".equalsIgnoreCase(tagName)){
						ac.setTitleText(parser.nextText());
					}else if ("DspResource".equalsIgnoreCase(tagName)) {
						ac.setDspResource(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if("AD".equalsIgnoreCase(tagName)){
						// Completed ads are appended in document order and ac is reset for the
						// next AD.
						acList.add(ac);
						ac = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
		}
		// Null only if parsing failed before the first START_DOCUMENT event; otherwise a possibly
		// empty or partial list is returned.
		return acList;
	}
}
