/*
 * Static helpers for an Android ad SDK. They read device, screen, network and telephony facts,
 * build ad-request and report query strings, derive ad sizes and cache file names, store small
 * objects in the app cache directory, keep per-key turn counters, trim cache folders and queue
 * tracking URLs. Most methods read the shared appContext, so init must run before them. Many of
 * them catch exceptions, log them and return a default such as "", null, 1.0 or zeros, so a
 * failure usually shows up as a blank value rather than an error. nextTurn depends on
 * readObjectFromFile and writeObjectToFile, which store Java-serialized objects under a key.
 */
package com.sohu.news.ads.sdk.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sohu.adsdk.commonutil.DeviceUtil;
import com.sohu.adsdk.commonutil.NetUtil;
import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.Tracking;
import com.sohu.news.ads.sdk.res.AdType;
import com.sohu.news.ads.sdk.res.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 广告中间件的工具类
 */
public class AdUtils {

    /**
     * Set only by init and read by nearly every method; it stays null until init runs, and the
     * methods that catch exceptions then return their defaults.
     */
    private static Context appContext;
    
    /**
     * 生成唯一ID
     * @return
     */
    public static String createUniqueId() {
        // A 36-character random UUID followed directly by the epoch milliseconds in decimal, with
        // no separator between them.
        return UUID.randomUUID().toString() + String.valueOf(System.currentTimeMillis());
    }
    
    public static void init(Context context) {
        // Only the first non-null context is kept; later calls are ignored even if they pass a
        // different context.
        if (appContext == null) {
            appContext = context;
        }
    }
    
    public static boolean isNotEmpty(String str) {
        // Both null and "" count as empty; a whitespace-only string counts as not empty.
        return !(str == null || "".equals(str));
    }
    
    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }
    
    /**
     * 判断网络是否可用
     * @return
     */
    public static boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            // A missing context or service throws here; the empty catch turns that into false.
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // The active network must report both connected and available to count.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                isAvailable = true;
            }
        } catch (Exception e) {
        }
        
        return isAvailable;
    }

    /**
     * 判断WIFI是否已连接
     * @return
     */
    public static boolean isWifiConnected() {
        // Unlike isNetworkAvailable there is no try block, so any exception from these calls
        // reaches the caller.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        return state != null && NetworkInfo.State.CONNECTED == state;
    }

    /**
     * 获取WIFI SSID
     * @return
     */
    public static String getWifiSsid() {
        String ssid = null;
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID(); 
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return ssid;
    }
    
    /**
     * 获取WIFI BSSID
     * @return
     */
    public static String getWifiBssid() {
        String bssid = null;
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID(); 
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return bssid;
    }
    
    
    
    /**
     * md5加密
     * @param str
     * @return
     */
    public static String md5(String str) {
        
        String md5Str = null;
        
        // Uppercase digits, so the result is 32 uppercase hex characters for the 16-byte digest.
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        

        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android. A null str
            // throws here, and the catch then leaves md5Str null.
            byte[] btInput = str.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5"); 
            mdInst.update(btInput);
            byte[] md = mdInst.digest();

            int j = md.length;
            char ret[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so the mask keeps only the high nibble. For
                // example 0xAB (-85) becomes 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, & 0xf gives 0xA
                // and the character 'A'; the next line gives 'B' from the low nibble.
                ret[k++] = hexDigits[byte0 >>> 4 & 0xf];
                ret[k++] = hexDigits[byte0 & 0xf];
            }
            md5Str = new String(ret);
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return md5Str;
    }
    
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }
    
    public static String getScreenSize() {
        String screenSize = "";
        try {
            int[] screenSizes = getScreenPixels();
            // For example a 1080x1920 display gives "1080*1920"; on failure the result stays "".
            screenSize = screenSizes[0] + "*" + screenSizes[1];
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return screenSize;
    }
    
    /**
     * 获取屏幕像素
     * @return
     */
    public static int[] getScreenPixels() {
        // No try block here; callers that need a default wrap the call themselves.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        
        return new int[]{ dm.widthPixels, dm.heightPixels };
    }

    public static String getScreenSizeCode() {
        String screen = "";
        try {
            int [] screenSizes = getScreenPixels();
            // Width times 100000 plus height: 1080 and 1920 give 108001920. The value fits in an
            // int only while the width is below 21475.
            int code = screenSizes[0] * 100000 + screenSizes[1];
            screen = code + "";
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return screen;
    }
    
    /**
     * 获取屏幕密度
     * @return
     */
    public static double getDensity() {
        // The default of 1.0 is returned when the context or resources are missing.
        double density = 1.0;
        
        try {
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            density = dm.density;
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return density;
    }
    
    /**
     * 广告尺寸
     * @return
     */
    public static int[] getAdSizes() {
        // If a step fails, the elements not yet set stay 0.
        int[] adSizes = new int[4];
        
        try {
            int[] screenSizes = getScreenPixels();
            int screenWidth = screenSizes[0];
            int screenHeight = screenSizes[1];
                    
            // 大画幅的宽高：宽 = 屏幕宽度*3/5，
            int imageAdWidth = (screenWidth / 5) * 3;
            // 高度（16：9）
            int imageAdHeight = (imageAdWidth * 9) / 16;
            adSizes[0] = imageAdWidth;
            adSizes[1] = imageAdHeight;
            
            // 宽 = 屏幕宽度/5
            int imageAdWidth1 = (screenWidth / 5);
            adSizes[2] = imageAdWidth1;
            
            // 高 = 横屏时屏幕高度/7，竖屏时屏幕高度/10
            int imageAdHeight1 = 0;
            // For a screen height of 1920 in portrait this gives 1920/10 = 192; a height of 1080
            // in landscape gives 1080/7 = 154.
            if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageAdHeight1 = screenHeight / 7;
            } else {
                imageAdHeight1 = screenHeight / 10;
            }
            adSizes[3] = imageAdHeight1;
           
        } catch (Exception e) {
            Logger.printException(e);
        }

        return adSizes;
    }
    
    /**
     * 四舍五入
     * @param pixel
     * @return
     */
    public static int roundToInt(float pixel) {
        int intValue = 0;
        
        try {
            // The float is widened to its exact binary value and rounded half away from zero, so
            // 2.5f gives 3 and -2.5f gives -3. NaN, infinities and values outside the int range
            // throw NumberFormatException, which is caught and gives 0.
            BigDecimal bigDecimal = new BigDecimal(pixel);
            intValue = Integer.valueOf(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
        } catch (NumberFormatException e) {
            Logger.printException(e);
        }
        
        return intValue;
    }
    
    /**
     * 根据文件地址\后缀得到本地cache中hash后的文件名
     * @param fileUrl
     * @return
     */
    public static String getHashedFileName(String fileUrl) {
        String hashedFileName = "";
        String hashedName;
        String suffix;
        try {
            if (AdUtils.isNotEmpty(fileUrl)) {
                // 得到资源文件后资源类型后缀（.png，.jpg）
                int index = fileUrl.lastIndexOf(".");
                suffix = fileUrl.substring(index);
                hashedName = AdUtils.md5(fileUrl);
                hashedFileName = hashedName + suffix;
            }
        } catch (Exception e) {
            Logger.printException(e);
        }

        return hashedFileName;
    }
    
    /**
     * 得到广告资源文件存储路径
     * @return
     */
    public static File getOadCacheDir() {
        File oadCacheDir = null;
        try {
            // getExternalFilesDir can return null when shared storage is unavailable, so callers
            // must handle a null directory.
            oadCacheDir = appContext.getExternalFilesDir("OADCACHE");
        } catch (Exception e) {
            Logger.printException(e);
        }
        return oadCacheDir;
    }
    
    public static File getBadCacheDir() {
        File bootAdCacheDir = null;
        try {
            bootAdCacheDir = appContext.getExternalFilesDir("BADCACHE");
        } catch (Exception e) {
            Logger.printException(e);
        }
        return bootAdCacheDir;
    }
    
    /**
     * 得到APP版本
     * @return
     */
    public static String getAppVersion() {
        try {
            // Const.APPV acts as a cache: only while it is empty is PackageManager queried, and
            // the first result found is kept for later calls.
            if (TextUtils.isEmpty(Const.APPV)) {
            	Const.APPV = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),  0).versionName;
            }
        } catch (Exception e) {
            Logger.error("Get AppVersion failure!");
            return "";
        }
        return Const.APPV;
    }
    
    /**
     * 得到版本号
     * @return
     */
    public static String getAppVersionCode() {
        String versionCode = "";
        try {
            // Returns the version code as a decimal string, or "" if the lookup throws.
            versionCode = String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            Logger.error("Get getAppVersionCode failure!");
        }
        
        return versionCode;
    }
    
    /**
     * 根据当前密度对值进行缩放
     * @param v
     * @return
     */
    public static int scaleByDensity(int v) {
        try {
            // The density is first truncated to a multiple of 1/500. With density 2.75: 500*2.75 =
            // 1375, then 1375*10/500.0 = 27.5, which is cast down to 27 for v = 10.
            int denisity500 = (int) (500 * appContext.getResources().getDisplayMetrics().density);
            v = (int) ((double) denisity500 * v / 500.0);
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return v;
    }
    
    /**
     * 得到PV时间上报参数
     * @param params
     * @return
     */
    public static String joinParams(Map<String, String> params) {
        String result = "";
        try {
            // A null or empty map gives "".
            if (params != null && params.size() != 0) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = params.keySet();
                // Pairs come out in the map's iteration order, which a HashMap does not fix.
                for (String key : keys) {
                    if (isNotEmpty(key)) {
                        // 广告VAST xml中取的url为encode
                        String value = params.get(key);
                        
                        // Keys and values are appended raw, with no URL encoding; null or empty
                        // values produce "key=".
                        sb.append(key).append("=");
                        if (isNotEmpty(value)) {
                            sb.append(value);
                        } else {
                            sb.append("");
                        }
                        sb.append("&");
                    }
                }
                // Drops the trailing "&". If every key was empty, sb is empty and substring(0, -1)
                // throws, which the catch turns into "".
                result = sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return result;
    }
    
    /**
     * 获取基站信息：GSM为位置区号，CDMA为基站ID
     * @return
     */
    public static String getCellLocationCode() {
        String lotStr = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Phone types other than GSM and CDMA leave the result "".
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                // A missing location permission throws from getCellLocation; the catch turns that
                // into "".
                GsmCellLocation loc = (GsmCellLocation) tm.getCellLocation();
                if (loc != null) {
                    // 位置区号
                    int lac = loc.getLac();
                    lotStr = "" + lac;
                }
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) tm.getCellLocation();
                if (cdmaLocation != null) {
                    // 基站ID
                    int baseStationId = cdmaLocation.getBaseStationId();
                    lotStr = "" + baseStationId;
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return lotStr;
    }
    
    /**
     * 返回NetworkType 
     * <p>TelephonyManager.NETWORK_TYPE_EDGE = 2g
     * <p>TelephonyManager.NETWORK_TYPE_GPRS = 2g
     * <p>TelephonyManager.NETWORK_TYPE_CDMA = 2g
     * <p>TelephonyManager.NETWORK_TYPE_1xRTT = 2g
     * <p>TelephonyManager.NETWORK_TYPE_IDEN = 2g
     * <p>TelephonyManager.NETWORK_TYPE_UMTS = 3g
     * <p>TelephonyManager.NETWORK_TYPE_EVDO_0 = 3g
     * <p>TelephonyManager.NETWORK_TYPE_EVDO_A = 3g
     * <p>TelephonyManager.NETWORK_TYPE_HSDPA = 3g
     * <p>TelephonyManager.NETWORK_TYPE_HSUPA = 3g
     * <p>TelephonyManager.NETWORK_TYPE_HSPA = 3g
     * <p>TelephonyManager.NETWORK_TYPE_EVDO_B = 3g
     * <p>TelephonyManager.NETWORK_TYPE_LTE = 4g
     * <p>TelephonyManager.NETWORK_TYPE_EHRPD = 3g 
     * <p>TelephonyManager.NETWORK_TYPE_HSPAP = 3g
     * <p>3g包含了TD-SCDMA
     * @return
     */
    public static String getNetworkType() {
        String networkTypeStr = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Without a connected active network, and for connection types other than Wi-Fi and
            // mobile, the result stays "".
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    // WIFI
                    networkTypeStr = "wifi";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The subtype name is used only by the default branch below.
                    String networkTypeName = info.getSubtypeName();
                
                    int networkType = info.getSubtype();
                    switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:    // 2g
                    case TelephonyManager.NETWORK_TYPE_EDGE:    // 2g
                    case TelephonyManager.NETWORK_TYPE_CDMA:    // 2g
                    case TelephonyManager.NETWORK_TYPE_1xRTT:   // 2g
                    case TelephonyManager.NETWORK_TYPE_IDEN:    // 2g
                        networkTypeStr = "2g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:    // 3g 
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // 3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // 3g
                    case TelephonyManager.NETWORK_TYPE_HSDPA:   // 3g
                    case TelephonyManager.NETWORK_TYPE_HSUPA:   // 3g
                    case TelephonyManager.NETWORK_TYPE_HSPA:    // 3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:  // 3g
                    case TelephonyManager.NETWORK_TYPE_EHRPD:   // 3g
                    case TelephonyManager.NETWORK_TYPE_HSPAP:   // 3g
                        networkTypeStr = "3g";  
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:     // 4g
                        networkTypeStr = "4g";
                        break;
                        
                    // Subtype codes not listed above fall back to a case-insensitive match on the
                    // subtype name; a name that matches none of the three leaves "".
                    default:
                        // 按子类型名称识别的3g
                        // TD-SCDMA
                        // WCDMA
                        // CDMA2000
                        if (   networkTypeName.equalsIgnoreCase("TD-SCDMA") 
                            || networkTypeName.equalsIgnoreCase("WCDMA")
                            || networkTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkTypeStr = "3g";
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return networkTypeStr;
    }
    
    /**
     * base64编码
     * @param source
     * @return
     */
    public static String base64Encode(String source) {
        String result = "";
        try {
            // NO_WRAP keeps the output on one line. A null source throws here, and the catch gives
            // "".
            result = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return result;
    }

    /**
     * get IMEI
     * @return
     */
    public static String getImei() {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // A permission failure throws, and the silent catch leaves imei as "".
                imei = tm.getDeviceId();
            } else {
                imei = "";
            }
            // 为空或为null
            if (TextUtils.isEmpty(imei) || "null".equalsIgnoreCase(imei)) {
                imei = "";
            }
        } catch(Exception e) {
        }
        
        return imei;
    }
    
    /**
     * 得到Android ID
     * @return
     */
    public static String getAndroidId() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.printException(e);
        }

        return androidId;
    }
    

    
    public static String getImsi() {
        String imsi = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imsi = tm.getSubscriberId();
            } else {
                imsi = "";
            }
            // 为空或为null
			if (TextUtils.isEmpty(imsi) || "null".equalsIgnoreCase(imsi)) {
				// Unlike getImei, a missing IMSI becomes the literal "UNKNOW" rather than "", so
				// callers cannot test for emptiness to detect absence.
				imsi = "UNKNOW";
			}
        } catch(Exception e) {
        }
        
        return imsi;
    }
    
    /**
     * 获取运营商名称
     * simOperatorName
     * @return
     */
    public static String getSimOperatorName() {
        String simOperatorName = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperatorName = tm.getSimOperatorName();
            } else {
                simOperatorName = "";
            }
            // 为空或为null
            if (TextUtils.isEmpty(simOperatorName) || "null".equalsIgnoreCase(simOperatorName)) {
                simOperatorName = "";
            }
        } catch(Exception e) {
            Logger.printException(e);
        }
        
        return simOperatorName;
    }
    
    /**
     * 计算该图片下次展示的轮数，从1开始
     * @param key
     * @return 
     */
    public synchronized static int nextTurn(String key) {
        // The method is synchronized so that concurrent callers cannot interleave the read,
        // increment and write of the shared turn file.
        int turnNum = 1;
        try {
			Object obj = readObjectFromFile(Const.FILE_TURN);
			Map<String, Integer> map = null;
			//如果第一次进来
			if (obj == null) {
				map = new HashMap<String, Integer>();
				turnNum = 1;
			} else {
				// Unchecked cast: if the file holds something other than a Map, ClassCastException
				// is caught and 1 is returned without writing.
				map = (Map<String, Integer>) obj;
				//曾经进来过
				if (map.containsKey(key)) {
					turnNum = map.get(key);
					// Increments the stored turn by one; a stored value equal to
					// Const.MAX_TURN_NUM wraps back to 1.
					turnNum = ++turnNum;
					if (turnNum > Const.MAX_TURN_NUM) {
						turnNum = 1;
					}
				} else {
					turnNum = 1;
				}
			}
			// The turn is saved even on the first call, so the next call for the same key sees it
			// and returns 2.
			map.put(key, turnNum);
			writeObjectToFile(Const.FILE_TURN, map);
        } catch (Exception e) {
            Logger.printException(e);
        }
         
        return turnNum;
    }
    
    /** 
     * 获取MacAddress 
     * @return 
     */  
    public static String getMacAddress() {  
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);  
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
            // A null WifiInfo or service throws here, and the silent catch returns "".
            macAddress = wifiInfo.getMacAddress(); 
        } catch (Exception e) {
        }
        return macAddress;
    }
    
    /**
     * 将对象写入文件
     * @param key
     * @param object
     */
    public static void writeObjectToFile(String key, Object object) {
        // The file sits in the app's internal cache directory and is named by the key; opening the
        // stream truncates any earlier content.
        File file = new File(appContext.getCacheDir(), key);
        FileOutputStream out = null;
        ObjectOutputStream objOut = null;
        try {
            out = new FileOutputStream(file);
            objOut = new ObjectOutputStream(out);
            objOut.writeObject(object);
            // The object must be Serializable; otherwise NotSerializableException, an IOException,
            // is logged, and the file is left truncated.
            objOut.flush();
            objOut.close();
            Logger.debug("writeObjectToFile sucess key=" + key);
        } catch (IOException e) {
            Logger.printException(e);
        } finally {
            // Closes the underlying stream again when objOut closed it already, and also when
            // writing failed partway.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
        }
    }

    /**
     * Each tracking item with a non-empty URL is queued in the tracking database. Its event name
     * is matched case-insensitively to one of two specific tags, and any other event, null
     * included, gets the default tag.
     */
    public static void saveExposeTracking(ArrayList<? extends Tracking> list, Plugin_ExposeAdBoby adBoby, Plugin_ExposeAction pluginExposeAction) {
		if(list!=null){
			try {
				Iterator<? extends Tracking> iterator = list.iterator();
				while (iterator.hasNext()) {
					Tracking tracking = iterator.next();
					String event = tracking.getEvent();
					String trackingUrl = tracking.getTrackingUrl();
					if(isNotEmpty(trackingUrl)){
						if("admaster".equalsIgnoreCase(event)){
							TrackingManager.getInstance().saveTracking2Db(adBoby, trackingUrl, Plugin_VastTag.ADMASTER, pluginExposeAction);
						}else if ("miaozhen".equalsIgnoreCase(event)) {
							TrackingManager.getInstance().saveTracking2Db(adBoby, trackingUrl, Plugin_VastTag.MIAOZHEN, pluginExposeAction);
						}else{	
							TrackingManager.getInstance().saveTracking2Db(adBoby, trackingUrl, Plugin_VastTag.SOHUSDK, pluginExposeAction);
						}
					}
				}
			} catch (Exception e) {
				Logger.printException(e);
			}
		}
	}

    public static File getPadCacheDir() {
		File padCacheDir = null;
		try {
			padCacheDir = appContext.getExternalFilesDir("PADCACHE");
		} catch (Exception e) {
			Logger.printException(e);
		}
		return padCacheDir;
	}
    
    /**
     * 开屏广告的文件都在同一个文件夹：请求缓存、预下载队列、图片下载和H5资源
     */
    public static File getOpenCacheDir() {
		File openAdCacheDir = null;
		try {
			openAdCacheDir = appContext.getExternalFilesDir("OPENCACHE");
		} catch (Exception e) {
			Logger.printException(e);
		}
		return openAdCacheDir;
	}

    /**
     * APK下载文件夹
     */
    public static File getDownloadDirectory() {
        // No try block, so a missing context throws to the caller; the result can be null when
        // storage is unavailable.
        return appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

	/**
	 * Every string is queued as an impression with the show action; unlike saveExposeTracking,
	 * empty strings are not skipped.
	 */
	public static void saveImpressionTracking(ArrayList<String> list, Plugin_ExposeAdBoby adBoby) {
        try {
            if (list != null && list.size() > 0) {
                for (String string : list) {
                    TrackingManager.getInstance().saveTracking2Db(adBoby, string, Plugin_VastTag.VAST_IMPRESSION, Plugin_ExposeAction.EXPOSE_SHOW);
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }
    
    /**  
     * 从文件中恢复对象 
     * @param key
     * @return object
     */  
    public static Object readObjectFromFile(String key) {
        // A missing file raises FileNotFoundException, which is logged, and null is returned;
        // nextTurn treats null as nothing stored.
        Object result = null;
        
        File file = new File(appContext.getCacheDir(), key);
        FileInputStream in = null;
        ObjectInputStream objIn = null;
        try {
            in = new FileInputStream(file);
            objIn = new ObjectInputStream(in);
            result = objIn.readObject();
            objIn.close();
            Logger.debug("readObjectFromFile sucess key=" + key);
        } catch (IOException e) {
            Logger.printException(e);
        } catch (ClassNotFoundException e) {
            Logger.printException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.printException(e);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Parameters are joined with "&", so url is expected to already contain a query. Only carrier,
     * ssid and the device model are URL-encoded; the other values go in as they are.
     */
    public static String appendDeviceParams(String url) {
        // A null url is returned unchanged.
        if (url != null) {
            StringBuilder sb = new StringBuilder();
            // Values in this chain are appended without URL encoding.
            sb.append(url)
            .append("&").append("sdkv=").append(Const.SDK_VERSION)
            .append("&").append("imei=").append(getImei())
            .append("&").append("imsi=").append(getImsi())
            .append("&").append("mac=").append(getMacAddress())
            .append("&").append("pn=").append(DeviceUtil.getInstance().getDeviceModel()) 
            .append("&").append("nets=").append(getNetworkType())
            .append("&").append("scs=").append(getScreenSizeCode())
            .append("&").append("density=").append(getDensity());
            try {
                // The carrier is skipped when url already contains "&carrier="; a carrier given as
                // the first parameter after "?" is not detected.
                if (url.contains("&carrier=")) {
                    ;
                } else {
                    // UTF-8 form encoding, so spaces become "+".
                    sb.append("&").append("carrier=").append(URLEncoder.encode(getSimOperatorName(), "utf-8"));
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
            
            sb.append("&").append("appid=").append(Const.APPID);
            try {
                // "&ssid=" is appended before encode runs; a null SSID then throws inside encode,
                // so the URL ends up with an empty ssid value.
                sb.append("&").append("ssid=").append(URLEncoder.encode(getWifiSsid(),"utf-8"));
            } catch (Exception e) {
                Logger.printException(e);
            }
            sb.append("&").append("bssid=").append(getWifiBssid())
            .append("&").append("AndroidID=").append(getAndroidId())
            .append("&").append("sys=").append("Android").append(android.os.Build.VERSION.RELEASE);
            url = sb.toString();
        }
        
        return url;
    
    }
    
    /**
     * 检查缓存大小，删除多余的缓存
     */
    public static void trimCache(File distDir, int limit){
    	Logger.info("检查缓存"+"distDir= "+distDir.getAbsolutePath()+":::limit="+limit);
    	try{
			if(distDir!=null&&distDir.isDirectory()){
				File[] files = distDir.listFiles();
				// With at most limit files nothing is deleted. Otherwise targetTime is the
				// limit-th newest time, and every file at or older than it is removed, leaving at
				// most limit-1 files. For times 50,40,30,20,10 and limit 3, target is 30, so 30,
				// 20 and 10 are deleted and 50 and 40 stay.
				if(files.length>limit){
					long[] tempArray=new long[files.length];
					for(int i=0; i<files.length; i++){
						tempArray[i]=files[i].lastModified();
					}
					tempArray=sortDescending(tempArray);
					// A limit of 0 indexes -1 and throws, and the catch leaves every file in
					// place.
					long targetTime =tempArray[limit-1];
					for(File f :files){
						if(f.lastModified()<=targetTime){
							f.delete();
							Logger.info("检查缓存"+"distDir= "+distDir.getAbsolutePath()+":::delete="+f.getName());
						}
					}
				}
			}
    	}catch (Exception e) {
    		Logger.printException(e);
		}
    }
    
    /**
     * Insertion sort into descending order, done in place; the same array is returned.
     */
    private static long[] sortDescending(long[] list){
    	try {
			for(int i=1; i<list.length; i++){
			    long e=list[i];
			    int j=i;
			    // The strict < stops at equal values, so only smaller values shift right.
			    while((j>0)&&(list[j-1]) < e){
			        list[j]=list[j-1];
			        j--;
			    }
			    list[j]=e;
			}
    	} catch (Exception e) {
    		Logger.printException(e);
		}
		return list;
    }

	public static Context getContext() {
		return appContext;
	}

	public static Display getDefaultDisplay(Context context) {
		// Uses the passed context rather than appContext.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
    }
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = getDefaultDisplay(context);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics; 
    }
	
	public static int dpToPx(float dp) {
		DisplayMetrics metrics = getDisplayMetrics(appContext);
	    float density = metrics.density; 
	    // The + 0.5 rounds positive results to the nearest int: 10dp at density 2.75 gives 27.5 +
	    // 0.5 = 28.0, then 28.
	    return (int) (dp * density + 0.5f);
	}
	
	/**
     * 生成新版本下载URL
     * @param params
     * @return
     */
    public static String buildDownloadUrl(Map<String, String> params) {
    	// Works on a copy so the caller's map keeps its entries; a null params throws to the
    	// caller, because there is no try block.
    	Map<String, String> mapTemp = new HashMap<String, String>();
    	mapTemp.putAll(params);
    	// The download fields listed here are removed so that they are not sent to the report
    	// address.
    	mapTemp.remove(Const.DOWNLOAD_APPID);
    	mapTemp.remove(Const.DOWNLOAD_URL);
    	mapTemp.remove(Const.DOWNLOAD_ICON);
    	mapTemp.remove(Const.DOWNLOAD_TITLE);
    	mapTemp.remove(Const.DOWNLOAD_SIZE);
    	mapTemp.remove(Const.DOWNLOAD_TEXT);
    	
		// The query is appended with no separator, so the report URL constant must supply any "?".
		return Const.DOWNLOAD_REPORT_URL + AdUtils.joinQueryParams(mapTemp);
	}
    
    /**
     * 拼装下载请求URL参数信息
     * @param params
     * @return
     */
    public static String joinQueryParams(Map<String, String> params) {
        // Same joining as joinParams, except an empty map is not skipped up front; it still ends
        // as "" because the empty builder makes substring throw.
        String result = "";
        try {
            if (params != null) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    if (isNotEmpty(key)) {
                        // 广告VAST xml中取的url为encode
                        String value = params.get(key);
                        
                        sb.append(key).append("=");
                        if (isNotEmpty(value)) {
                            sb.append(value);
                        } else {
                            sb.append("");
                        }
                        sb.append("&");
                    }
                }
                result = sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return result;
    }
    
    public static String appendQuery(String url, String query) {
	    // A null or empty query leaves url unchanged; otherwise "?" is always added, even if url
	    // already has a query.
	    return !TextUtils.isEmpty(query)
	      ? (url + "?" + query)
	      : url;
	}
    
    /**
     * 构建广告请求参数
     * @param adType
     * @param params
     * @return 请求地址和参数，出错时为null
     */
    public static String[] buildAdRequestParams(AdType adType, HashMap<String, String> params) {
        
        String url = null;
        String queryParams = null;         
        String[] result = null;
        try {
        	@SuppressWarnings("unchecked")
			HashMap<String, String> tempParams = (HashMap<String, String>) params.clone();
        	switch (adType) {
			case MP:
				tempParams.put("pt", "mp");
				tempParams.put("sver", "6.6");
				break;
			default:
				break;
			}

        	// These poscode values overwrite pt after the MP branch, so they win over "mp".
        	if(tempParams.get("poscode")!=null){
        		String poscode = tempParams.get("poscode");
	        	if (poscode.equals("15512")) {
	        		tempParams.put("pt", "15512");
	        		tempParams.put("pagecode", "117");
	        	}
	        	if (poscode.equals("14369")) {
	        		tempParams.put("pt", "14369");
	        		tempParams.put("pagecode", "117");
	        	}
        	}
			tempParams.put("sv", "Android" + DeviceUtil.getInstance().getAppVersionName());
			// Removed so that this key is never sent.
			tempParams.remove("isContinuePlay");
			
			tempParams.put("exten", "1,2,3,4,5,6,7,8");
			tempParams.put("ext", String.valueOf(65535));
			tempParams.put("sysver", android.os.Build.VERSION.SDK);
			// Only the OPEN_PREDOWNLOAD type omits the protocol fields.
			if (adType != AdType.OPEN_PREDOWNLOAD) {
			    tempParams.put("prot", "vast");
			    tempParams.put("protv", "3.0");
			}
			
			// These puts overwrite any caller value with the same key; a null value later joins as
			// "key=".
			tempParams.put("imei", DeviceUtil.getInstance().getIMEI()); 
			tempParams.put("imsi", DeviceUtil.getInstance().getImsi());
			tempParams.put("density", DeviceUtil.getInstance().getDeviceDensity() + "");
			tempParams.put("displayMetrics", DeviceUtil.getInstance().getDeviceScreenSize()); 
			tempParams.put("manufacturer", android.os.Build.MANUFACTURER);
			tempParams.put("sdkVersion", Const.SDK_VERSION);
			tempParams.put("appid", Const.APPID);
			tempParams.put("UUID", DeviceUtil.getInstance().getUUID());
			tempParams.put("AndroidID", DeviceUtil.getInstance().getAndroidId());
			tempParams.put("mac", DeviceUtil.getInstance().getMacAddress());
			tempParams.put("ssid", DeviceUtil.getInstance().getWifiSSID());
			tempParams.put("bssid", DeviceUtil.getInstance().getWifiBSSID());
			tempParams.put("pn", DeviceUtil.getInstance().getDeviceModel());
			tempParams.put("wt", NetUtil.getNetworkType());
			
			
			tempParams.put("adoriginal", "vendor");
			tempParams.put("c", "tv");
			tempParams.put("build", DeviceUtil.getInstance().getAppVersionCode());
			
			String offline = tempParams.get("offline");
			// offline defaults to "0" only when it is missing or empty.
			if (TextUtils.isEmpty(offline)) {
				tempParams.put("offline", "0");
			}
			
			//如果有url则用url中的，否则用默认的url广告请求地址
			if (tempParams.containsKey("url")) { 
				// Removing "url" keeps the address out of the query string.
				url = tempParams.remove("url");
			}else {
				url = "http://adserver.example/m";
			}
			queryParams = AdUtils.joinQueryParams(tempParams);
			// Returns the address and the query separately; appendQuery can join them as
			// url?query.
			result = new String[]{url, queryParams};
        } catch (Exception e) {
            Logger.printException(e);
        }
        
        return result;
    }
    
    /**
     * 开屏预下载地址已设置
     */
    public static boolean isPreDownloadEnabled() {
        // Enabled when Const.preDownloadOpen holds any non-empty string.
        return isNotEmpty(Const.preDownloadOpen);
    }
    
    public static boolean isValidVid(String vid) {
        // Rejects null, "" and the literal "null" in any case.
        return isNotEmpty(vid) && !"null".equalsIgnoreCase(vid);
    }
    
    /**
     * 预下载列表中的一项须是http(s)地址
     */
    public static boolean isValidAd(String url) {
        return isNotEmpty(url) && url.startsWith("http");
    }
    
    public static boolean isValidHeaderKey(String key) {
        // Unlike isNotEmpty, whitespace-only keys are rejected.
        return key != null && key.trim().length() > 0;
    }
    
    /**
     * One timestamp shared by every caller, so the throttle applies across all clicks in the
     * process.
     */
    private static long lastClickTime = 0;
    
    /**
     * 防止重复点击：距上次点击不足1秒时返回false
     */
    public static synchronized boolean canClick() {
        long now = System.currentTimeMillis();
        // The window is measured from the last accepted click, because a rejected click does not
        // update lastClickTime: with the last click at 1000, a click at 1999 is refused and one at
        // 2000 is allowed.
        if (now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
    
    /**
     * 在参数后附加签名：sign为参数串的md5
     * @param query 已拼好的参数
     * @return 带签名的参数
     */
    public static String sign(String query) {
        // The hash covers exactly the string passed in; adding or reordering parameters afterwards
        // gives a different sign value.
        return query + "&sign=" + md5(query);
    }
    
}
