/*
 * Collects device, network, SIM, Wi-Fi, app and screen details through one lazily created shared
 * instance, plus static helpers for storage, channel and rotation checks. init must be called with
 * a Context first, because nearly every instance getter reads mContext or the TelephonyManager
 * held in tm. Most getters read a value once, keep it in a field and return that field afterwards.
 * A value that is still null or "" is read again on the next call. Permission-gated reads go
 * through PermissionUtil.checkPermission, and a did string can be written to and read back from a
 * file under external storage.
 */
package com.sohu.adsdk.commonutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceUtil {

    /**
     * Created on the first getInstance call; the fields below then act as a per-process cache
     * shared by every caller.
     */
    private static DeviceUtil instance;
    /**
     * Set by init. Getters called before init fail on it, and those without a try block, such as
     * getAndroidId and getSimOperatorName, throw to the caller.
     */
    private Context mContext;
    /**
     * Cached values where null or "" means not read yet, so the matching getter tries again. Note
     * that "" + null gives the text "null", which is non-empty and therefore stays cached.
     */
    private String macAddress;
    private String imsi;
    private String deviceId;
    private String serialNumber;
    private String androidId;
    private String deviceModel;
    private String appVersionName;
    private String appVersionCode;
    private String appName;
    /**
     * For both density fields, zero marks a value not yet read, as their getters check.
     */
    private float screenDesity;
    private int screenDesityDpi;
    /**
     * Starts as "" so that the first getDeviceScreenSize call computes it.
     */
    private String screenSize = "";
    private String cellid;
    private String lac;
    private String mnc;
    private String mcc;
    private String ssid;
    private String bssid;
    private String imei = null;
    private String did = null;
    /**
     * Set by init and shared by getDeviceId, getSerialNumber, getCellid, getMnc and getMcc; the
     * other telephony getters fetch their own TelephonyManager.
     */
    TelephonyManager tm;
    private final static String FOLDER_NAME = "QuickNews";
    private final static String FILE_NAME = "INSTALLATION";
    /**
     * Cached by getIMEI when READ_PHONE_STATE is missing. Because it is non-empty, it is kept even
     * if the permission is granted later in the same process.
     */
    private final static String DEFAULT_IMEI = "NULL_IMEI";
    private String guid;
    private String carrier;

    private DeviceUtil() {

    }

    /**
     * Returns the one shared instance, creating it on the first call; it cannot be used until init
     * has run.
     */
    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }

    /**
     * Stores the Context and fetches the TelephonyManager once; call this before any instance
     * getter.
     */
    public void init(Context mContext) {
        this.mContext = mContext;
        tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getDeviceId() {
        try {
            if (TextUtils.isEmpty(deviceId)) {
                // 获取设备ID
                deviceId = "" + tm.getDeviceId();
            }
        } catch (Exception e) {
            // Any exception, for example a SecurityException when the phone-state permission is
            // missing, resets the cache to "" so the next call reads again.
            LogUtil.printeException(e);
            deviceId = "";
        }
        return deviceId;
    }

    public String getSerialNumber() {
        try {
            if (TextUtils.isEmpty(serialNumber)) {
                // 获取sim卡的序列号
                serialNumber = "" + tm.getSimSerialNumber();
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
            serialNumber = "";
        }
        return serialNumber;
    }

    public String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {

            // 获取android id
            androidId = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public String getMacAddress() {
        if (TextUtils.isEmpty(macAddress)) {
            try {
                // 获取wifi的mac地址
                macAddress = "" + ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                macAddress = "";
                LogUtil.printeException(e);
            }
        }
        return macAddress;
    }

    public String getImsi() {
        try {
            if (TextUtils.isEmpty(imsi)) {
                // 获取 subscriberId
                imsi = "" + ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
            imsi = "";
        }
        return imsi;
    }

    public String getDeviceModel() {
        if (TextUtils.isEmpty(deviceModel)) {
            try {
                // 获取设备型号
                deviceModel = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return deviceModel;
    }

    // 检查mac地址合法性并处理
    public static String checkMac(String macAddress) {
        // Returns a well-formed MAC unchanged; null, "" or ":::::" become ""; anything else is
        // URL-encoded. For example "02:00:00:00:00:00" is kept as is, while "ab cd" becomes
        // "ab+cd".
        String macTmp = macAddress;
        try {
            if (!TextUtils.isEmpty(macAddress)) {
                // 正则
                String macString = "^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}$";
                if (macAddress.matches(macString)) {
                    //合法的，不做处理
                    macTmp = macAddress;
                } else {
                    if (!macAddress.equals(":::::")) {
                        //不合法的进行转码
                        macTmp = URLEncoder.encode(macAddress, "utf-8");
                    } else {
                        macTmp = "";
                    }
                }
            } else {
                macTmp = "";
            }

        } catch (Exception e) {
            LogUtil.printeException(e);
        }
        return macTmp;
    }

    // 获取ssid
    public String getWifiSSID() {
        // Read fresh on each call. This local hides the field of the same name, which stays
        // untouched. Quotes in the reported SSID are encoded too, for example a quote becomes %22.
        String ssid = "";
        try {
            WifiInfo info = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (info != null) {
                ssid = URLEncoder.encode(info.getSSID(), "utf-8");
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
        }
        return ssid;
    }

    // 获取bssid
    public String getWifiBSSID() {
        String bssid = "";
        try {
            WifiInfo info = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (info != null) {
                // Passing through checkMac keeps a well-formed BSSID, turns null into "" and
                // URL-encodes anything else.
                bssid = checkMac(info.getBSSID());
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
        }
        return bssid;
    }

    // 获取imei,需要权限
    public String getIMEI() {
        if (TextUtils.isEmpty(imei)) {
            // The permission is checked only on a cache miss. A denial caches DEFAULT_IMEI for the
            // rest of the process.
            if (PermissionUtil.checkPermission(mContext, android.Manifest.permission.READ_PHONE_STATE)) {
                try {
                    // 获取设备机器号码imei
                    TelephonyManager tmp = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tmp != null) {
                        // If the system service is null, imei stays null and null is returned.
                        imei = "" + tmp.getDeviceId();
                    }
                } catch (Exception e) {
                    LogUtil.printeException(e);
                    // Returns "" without caching it, so the next call tries again.
                    return "";
                }
            } else {//手机状态信息权限被拒
                imei = DEFAULT_IMEI;
            }
        }
        return imei;
    }

    // 获取lac
    public String getLac() {

        //无位置权限直接返回
        if (!PermissionUtil.checkPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The permission check runs on every call before the cache is consulted, so a missing
            // permission yields "" even when lac is already cached.
            LogUtil.d("没有定位权限");
            return "";
        } else {
            LogUtil.d("有定位权限");

            // Only a cache miss queries the radio. This also fills cellid, so a later getCellid
            // returns that value without a new query.
            if (TextUtils.isEmpty(lac)) {
                try {
                    TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // Only GSM and CDMA phone types are handled. Any other type, or a cell
                    // location of neither class, leaves lac null, and null is returned.
                    switch (mTelephonyManager.getPhoneType()) {
                        case TelephonyManager.PHONE_TYPE_GSM:
                        case TelephonyManager.PHONE_TYPE_CDMA:
                            // 获取设备基站信息
                            CellLocation cellLocation = mTelephonyManager.getCellLocation();
                            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                                lac = "" + ((GsmCellLocation) cellLocation).getLac();
                                cellid = "" + ((GsmCellLocation) cellLocation).getCid();
                            } else if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
                                // For a CDMA location, both lac and cellid hold the base station
                                // id.
                                lac = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                                cellid = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.printeException(e);
                }
            }
        }

        return lac;
    }

    // 获取cellid
    public String getCellid() {
        // Unlike getLac, there is no location-permission check here. An exception is logged and
        // the cached value, possibly null, is returned. A successful read also fills lac.
        if (TextUtils.isEmpty(cellid)) {
            try {
                switch (tm.getPhoneType()) {
                    case TelephonyManager.PHONE_TYPE_GSM:
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        // 获取设备基站信息
                        CellLocation cellLocation = tm.getCellLocation();
                        if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                            lac = "" + ((GsmCellLocation) cellLocation).getLac();
                            cellid = "" + ((GsmCellLocation) cellLocation).getCid();
                        } else if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
                            lac = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                            cellid = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                        }

                        break;
                }
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return cellid;
    }

    public String getMnc() {
        if (TextUtils.isEmpty(mnc)) {
            try {
                // The network operator string is MCC followed by MNC, so "46001" gives mnc "01". A
                // three-character string gives "" through substring(3). An empty result is read
                // again on the next call.
                String operator = tm.getNetworkOperator();
                if (!TextUtils.isEmpty(operator) && operator.length() > 2) {
                    //46001
                    mnc = operator.substring(3);
                } else {//未知运营商则mnc为空
                    mnc = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                mnc = "";
            }
        }
        return mnc;
    }

    public String getMcc() {
        if (TextUtils.isEmpty(mcc)) {
            try {
                // Takes the first three characters, so "46001" gives "460". An operator string of
                // two characters or fewer gives "".
                String operator = tm.getNetworkOperator();
                if (!TextUtils.isEmpty(operator) && operator.length() > 2) {
                    //46001
                    mcc = operator.substring(0, 3);
                } else {
                    mcc = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                mcc = "";
            }
        }
        return mcc;
    }

    // gsm eNodeB id
    private void getEnodebInfo() {

        // Refreshes both lac and cellid on every call, ignoring the cache, using the same GSM and
        // CDMA rules as getLac.
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            switch (mTelephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    // 获取设备基站信息
                    CellLocation cellLocation = mTelephonyManager.getCellLocation();
                    if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                        lac = "" + ((GsmCellLocation) cellLocation).getLac();
                        cellid = "" + ((GsmCellLocation) cellLocation).getCid();
                    } else if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
                        lac = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                        cellid = "" + ((CdmaCellLocation) cellLocation).getBaseStationId();
                    }

                    break;
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
        }
    }


    // 检测SD卡是否可用
    public static boolean isSDCardEnable() {
        try {
            // True only when storage is mounted and its root directory is writable. Any exception
            // yields false.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().canWrite()) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
        }
        return false;
    }


    // 获取UUID
    public static String getUUID() {
        // A random UUID string with the current time in milliseconds appended, so the result is
        // the 36-character UUID followed by the digits of the timestamp.
        return UUID.randomUUID().toString() + String.valueOf(System.currentTimeMillis());
    }

    // 获取应用程序版本名称
    public String getAppVersionName() {
        if (TextUtils.isEmpty(appVersionName)) {
            try {
                // On failure the field stays null, so null is returned and the next call retries.
                // The version code and app name getters below behave the same way.
                appVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }

        return appVersionName;
    }

    // 获取应用程序版本号
    public String getAppVersionCode() {
        if (TextUtils.isEmpty(appVersionCode)) {
            try {
                appVersionCode = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }

        return appVersionCode;
    }

    // 获取应用程序名称
    public String getAppName() {
        if (TextUtils.isEmpty(appName)) {
            try {
                PackageManager manager = mContext.getPackageManager();
                // Goes from the package name to its ApplicationInfo, then to its label. If the
                // label is not a String, the cast fails and is caught like any other error, which
                // leaves appName null.
                appName = (String) manager.getApplicationLabel(
                        manager.getApplicationInfo(
                                manager.getPackageInfo(
                                        mContext.getPackageName(), 0
                                ).packageName, 0));
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return appName;
    }

    public float getDeviceDensity() {
        // Zero is the not-read marker; a failed read leaves 0, so the next call retries.
        if (screenDesity == 0) {
            try {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                screenDesity = dm.density;
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return screenDesity;
    }

    public int getDeviceDensityDpi() {
        if (screenDesityDpi == 0) {
            try {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                screenDesityDpi = dm.densityDpi;
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return screenDesityDpi;
    }

    public String getDeviceScreenSize() {

        if (TextUtils.isEmpty(screenSize)) {
            try {
                Resources resources = mContext.getResources();
                DisplayMetrics display = resources.getDisplayMetrics();
                int width = display.widthPixels;
                int height = display.heightPixels;
                Configuration mConfiguration = mContext.getResources().getConfiguration(); //获取设置的配置信息
                int ori = mConfiguration.orientation; //获取屏幕方向

                // 横屏时为高*宽，否则为宽*高
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    // The short side always comes first. A 1080×1920 screen gives "1080*1920" in
                    // portrait (width 1080, height 1920) and also in landscape (width 1920, height
                    // 1080). The result is cached after the first call, so later rotation does not
                    // change it.
                    screenSize = height + "*" + width;
                } else {
                    screenSize = width + "*" + height;
                }
            } catch (Exception e) {
                LogUtil.printeException(e);
            }
        }
        return screenSize;
    }

    // 获取运营商
    public String getSimOperatorName() {
        // Not cached, and this local hides the field tm. A null operator name comes back as the
        // text "null".
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return "" + tm.getSimOperatorName(); // 获取运营商
    }

    //判断当前是否在模拟器中运行
    public boolean isEmulator() {
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String board = Build.BOARD;
        String hardware = Build.HARDWARE;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String bootloader = Build.BOOTLOADER;

        // A single matching property is enough, for example a brand of "generic" alone returns
        // true.
        return "unknown".equals(board) || "unknown".equals(bootloader) || "generic".equals(brand) || "generic".equals(device) || "sdk".equals(model) || "sdk".equals(product) || "goldfish".equals(hardware);
    }

//----------------------------------------------文件存储、did获取、channel获取等--------------------

    /**
     * 获得SD卡外部存储根路径
     */
    private static String getSdCardPath() {
        // Returns "" when storage is not mounted, and callers treat "" as unavailable.
        String sdcardPath = "";
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            sdcardPath = Environment.getExternalStorageDirectory().toString();
        }
        return sdcardPath;
    }

    // 读取QuickNews/INSTALLATION文件
    private String getDidFromLocalFile() {
        // Returns "" when storage is absent, READ_EXTERNAL_STORAGE is not held, the file does not
        // exist or reading fails. Otherwise it returns the whole file decoded with the platform
        // default charset, the same charset writeDidToLocalFile uses to encode.
        if (TextUtils.isEmpty(getSdCardPath())) {
            return "";
        } else {
            if (!PermissionUtil.checkPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return "";
            } else {
                // 读取本地的did文件
                File installation = new File(getSdCardPath() + "/" + FOLDER_NAME, FILE_NAME);
                try {
                    if (installation.exists()) {
                        RandomAccessFile f = new RandomAccessFile(installation, "r");
                        // The file length is cast to int so that the whole file fits in one
                        // buffer.
                        byte[] bytes = new byte[(int) f.length()];
                        f.readFully(bytes);
                        f.close();
                        return new String(bytes);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "";
            }
        }
    }

    // 写入QuickNews文件夹中INSTALLATION文件
    public void writeDidToLocalFile(String did) {
        // 写did文件到本地
        if (TextUtils.isEmpty(did)) {
            //did为""时候不需要再写入
            return;
        }
        if ("".equals(getSdCardPath())) {
            return;
        }
        // Gated on READ_EXTERNAL_STORAGE through PermissionUtil; without that permission nothing
        // is written.
        if (PermissionUtil.checkPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 首先创建文件夹
            File quickNewsFile = new File(getSdCardPath() + File.separator + FOLDER_NAME);
            if (!quickNewsFile.exists()) {
                if (!quickNewsFile.mkdirs()) {
                    // 递归创建文件夹失败
                    return;
                }
            }

            File installation = new File(quickNewsFile.getAbsolutePath() + File.separator + FILE_NAME);
            // An existing file is never overwritten, so the first did written stays in place and
            // getDidFromLocalFile keeps returning it.
            if (!installation.exists()) {
                try {
                    installation.createNewFile();
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(did.getBytes());
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //---------获取umeng渠道-----------

    /**
     * 获取应用渠道信息，获取失败时为""
     */
    public static String getChannel(Context context) {

        String channel = "";
        try {
            // If the application has no meta-data bundle, the next line throws, and the catch
            // turns that into "".
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            channel = String.valueOf(appInfo.metaData.getInt("UMENG_CHANNEL"));
            // getInt returns 0 when the key is absent or holds a non-int, so "0" triggers a second
            // read as a string, which gives "" when the key is absent.
            if (channel.equals("0")) {
                channel = appInfo.metaData.getString("UMENG_CHANNEL", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            channel = "";
        }
        // The resulting channel, including "", is logged before it is returned.
        Log.i("app channel", channel);
        return channel;
    }

    /**
     * 判断设备是否开启重力感应
     */
    public static boolean getSysRotationStatus(Context context) {
        //判断设备重力感应自动旋转是否开启
        boolean result = true;
        try {
            // True only when the accelerometer-rotation setting equals 1; a missing setting gives
            // false.
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
