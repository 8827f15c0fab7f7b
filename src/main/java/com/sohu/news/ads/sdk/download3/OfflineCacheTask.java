/*
 * Caches ads for one video for offline playback. Before each run it purges expired entries and
 * their files. It then fetches the pre-roll ad responses and the pause ad for the set video,
 * downloads their media through Downloader into the LOCALCACHE and PAUSECACHE external
 * directories, and records each entry in MediaDao or OfflinePauseAdLoader with its local path. The
 * setters must be called before run, because run reads videoId, preRollUrl and pauseUrl, and
 * deleteOfflineData removes everything stored under videoId. Only one run executes at a time
 * across all instances, since run locks the class.
 */
package com.sohu.news.ads.sdk.download3;

import android.content.Context;

import com.sohu.news.ads.sdk.db.MediaDao;
import com.sohu.news.ads.sdk.db.OfflinePauseAdLoader;
import com.sohu.news.ads.sdk.download2.Downloader;
import com.sohu.news.ads.sdk.helper.AdParser;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;
import com.sohu.news.ads.sdk.model.AdsResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineCacheTask
  implements Runnable
{
  private final String TAG = "DownloadRunnable";
 
  /**
   * Stores pre-roll ad responses per video id.
   */
  private MediaDao localAdDao;
  /**
   * Stores pause-ad data per video id.
   */
  private OfflinePauseAdLoader resourceDao;
  
  private File localCacheDir;
  private File pauseCacheDir;
  private String videoId;
  private String preRollUrl;
  private String pauseUrl;
  
  
  public OfflineCacheTask(Context context) {
    this.localCacheDir = null;
    this.pauseCacheDir = null;
    this.localAdDao = null;
    this.resourceDao = null;
    
    // getExternalFilesDir returns null when external storage is unavailable; both cache methods
    // then skip their work.
    this.localCacheDir = context.getExternalFilesDir("LOCALCACHE");
    this.pauseCacheDir = context.getExternalFilesDir("PAUSECACHE");
    
    this.localAdDao = new MediaDao(context);
    this.resourceDao = new OfflinePauseAdLoader(context);
  }
  
  public void setPreRollUrl(String preRollUrl) {
    this.preRollUrl = preRollUrl;
  }
  
  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }
  
  public void setPauseUrl(String pauseUrl) {
    this.pauseUrl = pauseUrl;
  }
  
  @Override
  public void run()
  {
    try
    {
      // The lock is on the class, not the instance, so separately created tasks still run one
      // after another.
      synchronized (OfflineCacheTask.class)
      {
        // A failure in this cleanup is logged and caching still goes ahead.
        try {
          Logger.infoTag("DownloadRunnable", "查询过期数据,并删除");
          List<String> removedVids = this.localAdDao.queryExpiredVids();
          for (String vid : removedVids) {
            deleteMediaFiles(this.localAdDao, vid);
          }
          
          List<String> resourceIds = this.resourceDao.queryExpiredVids();
          for (String id : resourceIds)
            deleteResourceFiles(this.resourceDao, id);
        }
        catch (Exception e) {
          Logger.printException(e);
        }
        Logger.infoTag("DownloadRunnable", "执行线程：" + Thread.currentThread().getName());
        
        Logger.infoTag("DownloadRunnable", "请求离线的广告数据url:" + this.preRollUrl);
        // Each ad kind is fetched only when its url was set; a task with neither url does only the
        // cleanup.
        if (AdUtils.isNotEmpty(this.preRollUrl)) {
          Logger.infoTag("DownloadRunnable", "开始请求视频(" + this.videoId + ")的广告");
          
          Logger.infoTag("DownloadRunnable", "开始请求前贴片离线数据...............");
          cachePreRollAd(this.videoId, this.preRollUrl);
          Logger.infoTag("DownloadRunnable", "前贴片请求完成 ");
        }
        
        if (AdUtils.isNotEmpty(this.pauseUrl)) {
          Logger.infoTag("DownloadRunnable", "开始请求暂停广告离线数据...............");
          cachePauseAd(this.videoId, this.pauseUrl);
          Logger.infoTag("DownloadRunnable", "暂停广告请求完成 ");
        }
        
        Logger.infoTag("DownloadRunnable", "结束线程:" + Thread.currentThread().getName());
      }
    }
    catch (Exception e)
    {
      Logger.printException(e);
    }
  }

  /**
   * Fetches the pause ad from aURL, downloads its static resource and records it under vID; a
   * fetch, download or empty resource leaves nothing stored.
   */
  private void cachePauseAd(String vID, String aURL)
  {
    if (this.pauseCacheDir != null) {
      AdCommon adCommon = AdParser.getInstance().fetchAdCommon(aURL, null);
      Logger.infoTag("DownloadRunnable", "离线(暂停广告)数据请求完成");

      if (adCommon != null) {
        String resource = adCommon.getStaticResource();
        if (AdUtils.isNotEmpty(resource)) {
          String fileName = AdUtils.getHashedFileName(resource);
          // The download runs on the current thread and returns whether it succeeded, so the
          // record is written only after the file is on disk.
          boolean isSucceed = Downloader.getInstance().download(resource, this.pauseCacheDir, fileName);
          if (isSucceed) {
            String localPath = this.pauseCacheDir.getPath() + "/" + fileName;
            Logger.infoTag("DownloadRunnable", "保存...(暂停广告)离线数据");
            // The row is inserted first, then its local path is filled in by matching on the
            // resource url.
            this.resourceDao.insert(vID, adCommon);
            this.resourceDao.updateLocalPath(resource, localPath);
          }
        }
      } else {
        Logger.infoTag("DownloadRunnable", "获取(暂停广告)离线数据失败...");
      }
    }
  }
  
  /**
   * Fetches all pre-roll responses from aURL and downloads each media file separately; a failed
   * download skips only its own response.
   */
  private void cachePreRollAd(String vID, String aURL)
  {
    if (this.localCacheDir != null) {
      ArrayList<AdsResponse> adsResponses = AdParser.getInstance().fetchAdsResponses(aURL, null);
      Logger.infoTag("DownloadRunnable", "离线(前贴片)数据请求完成");
      if ((adsResponses != null) && (adsResponses.size() > 0)) {
        for (AdsResponse response : adsResponses) {
          String url = response.getMediaFile();
          if (AdUtils.isNotEmpty(url)) {
            String fileName = AdUtils.getHashedFileName(url);
            boolean isSucceed = Downloader.getInstance().download(url, this.localCacheDir, fileName);
            if (isSucceed) {
              String localPath = this.localCacheDir.getPath() + "/" + fileName;
              Logger.infoTag("DownloadRunnable", "保存...(前贴片)离线数据");
              this.localAdDao.insert(vID, response);
              // This DAO takes the local path first and the remote media url second, the opposite
              // order to the pause-ad call.
              this.localAdDao.updateLocalPath(localPath, response.getMediaFile());
            }
          }
        }
      } else {
        Logger.infoTag("DownloadRunnable", "获取(前贴片)离线数据失败...");
      }
    }
  }

  /**
   * Does nothing unless a video id was set.
   */
  public void deleteOfflineData() {
    Logger.infoTag("DownloadRunnable", "等待删除离线数据...");

    if (AdUtils.isNotEmpty(this.videoId)) {
      deleteMediaFiles(this.localAdDao, this.videoId);
      deleteResourceFiles(this.resourceDao, this.videoId);
    }
  }

  // the file is kept while another video still references it
  private void deleteResourceFiles(OfflinePauseAdLoader resourceDao, String vID)
  {
    AdCommon adCommon = resourceDao.queryByVid(vID);
    if (adCommon != null) {
      String resource = adCommon.getStaticResource();
      if (AdUtils.isNotEmpty(resource)) {
        // Counts the video ids other than vID that reference the same resource; only zero allows
        // the delete.
        int relationCount = resourceDao.countOtherVids(adCommon.getStaticResource(), vID);
        if (relationCount > 0)
          Logger.debugTag("DownloadRunnable", 
            "还有其他Vid关联此物料，暂不删除:" + adCommon.getStaticResource());
        else {
          Logger.debugTag("DownloadRunnable", "删除文件:" + adCommon.getStaticResource());
          new File(adCommon.getStaticResource()).delete();
        }
      }
    }
    // The rows for vID are removed even when no ad was found or the file was kept.
    resourceDao.deleteByVid(vID);
  }

  // the file is kept while another video still references it
  private void deleteMediaFiles(MediaDao mediaDao, String vID) {
    List<AdsResponse> responses = mediaDao.queryByVid(vID);
    for (AdsResponse response : responses) {
      String filePath = response.getMediaFile();
      // If videos A and B share one media file, deleting A finds a count of 1 and keeps the file;
      // deleting B later finds 0 and deletes it.
      int relationCount = mediaDao.countOtherVids(filePath, vID);
      if (relationCount > 0)
        Logger.debugTag("DownloadRunnable", "还有其他Vid关联此物料，暂不删除:" + filePath);
      else {
        Logger.debugTag("DownloadRunnable", "删除文件:" + filePath);
        new File(filePath).delete();
      }
    }
    // Rows are removed after the file checks, because countOtherVids must still see vID's own rows
    // to exclude them.
    mediaDao.deleteByVid(vID);
  }
}
