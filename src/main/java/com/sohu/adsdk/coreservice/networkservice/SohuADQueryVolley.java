/*
 * Builds started Volley request queues that cache to their own folder under the app cache
 * directory and send HTTP through a HurlStack with an SSL socket factory from
 * buildSSLSocketFactory. Both callers pass -1 as the certificate id, so no key store is built and
 * TrustManagerFactory.init(null) falls back to the platform's default trust store. A non-negative
 * raw resource id would instead make that one X.509 certificate the only trusted CA. An instance
 * also owns one queue; after onDestroy stops it, add throws.
 */
package com.sohu.adsdk.coreservice.networkservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SohuADQueryVolley extends Volley {
    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "shadsdk";

    /**
     * Owned by this instance; null after onDestroy, which is how add detects a stopped queue.
     */
    private RequestQueue mQueue;

    public SohuADQueryVolley(Context context) {
        mQueue = newRequestQueue(context, null, -1);
    }

    /**
     * With a null stack, a HurlStack is built on API 9 and above; below that, null is returned and
     * no queue exists. A negative maxDiskCacheBytes such as -1 means Volley's default cache size,
     * and 1048576 caps it at 1 MB.
     */
    public static RequestQueue newRequestQueue(Context context,
                                               HttpStack stack, int maxDiskCacheBytes) {
        RequestQueue queue = null;
        // A separate subfolder keeps this cache apart from other Volley caches in the same app
        // cache directory.
        final File shadSDKCacheDir =  new File(context.getCacheDir(), DEFAULT_CACHE_DIR); //梭哈SDK的一级缓存文件夹
        try {
            // A missing package is caught and ignored; the queue is still built.
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            if(Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack(null, buildSSLSocketFactory(context,-1));
            } else {
                // 低于API 9时不创建请求队列
                return queue;
            }
        }

        BasicNetwork network = new BasicNetwork(stack);
        if(maxDiskCacheBytes <= -1) {
            // No maximum size specified
            queue = new RequestQueue(new DiskBasedCache(shadSDKCacheDir), network);
        }else {
            queue = new RequestQueue(new DiskBasedCache(shadSDKCacheDir, maxDiskCacheBytes), network);
        }
        // Starting the queue launches its cache and network dispatchers; without it, added
        // requests would wait forever.
        queue.start();

        return queue;
    }

    public void onDestroy() {
        if (mQueue != null) {
            // Stopping first and then nulling makes later add calls throw rather than queue onto a
            // stopped queue.
            mQueue.stop();
            mQueue = null;
        }
    }
    /**
     * 创建ssl形式的socketFactory
     * @param context
     * @param rawCertIds 放在raw下的证书ids
     * @return
     */
    private static SSLSocketFactory buildSSLSocketFactory(Context context,int rawCertIds){
        // Any key-store failure is only logged, leaving keyStore null, which the trust manager
        // factory treats as "use the default trust store".
        KeyStore keyStore = null;
        try {
            keyStore = buildKeyStore(context,rawCertIds);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        TrustManagerFactory trustManagerFactory = null;
        // The platform's default algorithm is used so the trust managers match the running Android
        // version.
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            // 实例化信任库
            trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            // 给信任库添加证书
            trustManagerFactory.init(keyStore);


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        SSLContext sslContext = null;
        try {
            // If TLS is unavailable, sslContext stays null and the next step fails with a
            // NullPointerException.
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Null key managers mean no client certificate is offered; a null SecureRandom means
            // the default source is used.
            sslContext.init(null, trustManagerFactory.getTrustManagers(),
                    null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext.getSocketFactory();
    }

    /**
     * 创建KeyStore
     * @param context
     * @param rawCertId R文件的引用
     * @return
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private static KeyStore buildKeyStore(Context context,int rawCertId) throws KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException,
            IOException {
        // 实例化密钥库，并加载密钥库
        KeyStore keyStore = null;
        // Negative ids such as the -1 passed today skip the build and return null.
        if(rawCertId >= 0){
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty store; a KeyStore must be loaded before entries
            // can be set.
            keyStore.load(null, null);
            // 获取证书集合
            Certificate[] certificates = new Certificate[1];

            certificates[0] = readCert(context, rawCertId);
            // The single certificate is stored under the alias "ca".
            keyStore.setCertificateEntry("ca",certificates[0]);
        }

        return keyStore;
    }

    /**
     * 得到证书（其实是通过调用CertificateFactory的generateCertificate()方法，由此输入流得到证书对象）
     * @param context
     * @param rawCertId
     * @return
     */
    private static Certificate readCert(Context context, int rawCertId){

        // 读取证书
        InputStream is =  context.getResources().openRawResource(rawCertId);
        CertificateFactory certificateFactory = null;
        Certificate cert = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            // On a CertificateException, cert stays null and null is returned.
            cert = certificateFactory.generateCertificate(is);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Throws after onDestroy.
     */
    public <T> Request<T> add(Request<T> request) {
        // Throws after onDestroy.
        if (mQueue != null) {
           return mQueue.add(request);
        } else {
            throw new RuntimeException("Soho AdSdk Volley is not initized..");
        }
    }

}
