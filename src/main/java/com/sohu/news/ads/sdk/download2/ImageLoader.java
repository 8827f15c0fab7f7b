/*
 * Loads an image from a URL on background threads and hands the Bitmap to an optional callback and
 * an optional ImageView. Downloader.downloadFile stores the body in AdUtils.getOpenCacheDir under
 * a name that AdUtils.getHashedFileName builds from the URL, and it skips the network when a file
 * of that name already exists; a second task then decodes the file. The single instance is created
 * lazily with double-checked locking on a volatile field.
 */
package com.sohu.news.ads.sdk.download2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;

public class ImageLoader {
	public interface ImageCallback {
		public void onSuccess(Bitmap bitmap);

		public void onFail();
	}

	private static volatile ImageLoader instance;

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	public void loadImage(final String url, final ImageCallback callback) {
		loadImageInto(null, url, callback);
	}

	public void loadImageInto(final ImageView imageView, final String url,
			final ImageCallback callback) {
		new AsyncTask<Object, Object, Object>() {
			// The download callback writes this on the worker thread, and onPostExecute reads it
			// on the main thread after doInBackground ends; it stays empty when the download
			// fails.
			private String filePath = "";

			@Override
			protected Object doInBackground(Object... p1) {
				try {
					Logger.debug("ImageLoader downloadImage imgUrl = " + url);
					// downloadFile runs synchronously, so every callback has fired by the time
					// doInBackground returns.
					Downloader.getInstance().downloadFile(url,
							AdUtils.getOpenCacheDir(), AdUtils.getHashedFileName(url),
							new Downloader.DownloadCallback() {
								@Override
								public void onLength(String length) {
									Logger.debug("ImageLoader downloadSize length = " + length);
								}

								@Override
								public void onSuccess(String path) {
									Logger.debug("ImageLoader onSuccess path = " + path);
									filePath = path;
								}

								@Override
								public void onFail() {
									Logger.debug("ImageLoader onFail");
								}
							});
				} catch (Exception e) {
					Logger.printException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				try {
					if (!TextUtils.isEmpty(filePath)) {
						// Decoding runs in a second task so that BitmapFactory.decodeFile stays
						// off the main thread; its onPostExecute returns to the main thread before
						// touching the ImageView.
						new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... p1) {
								return BitmapFactory.decodeFile(filePath);
							}

							@Override
							protected void onPostExecute(Object result2) {
								try {
									// decodeFile gives null for a missing or undecodable file,
									// which is reported as onFail; on success the callback gets
									// the bitmap before the view does.
									if (result2 != null
											&& result2 instanceof Bitmap) {
										if (callback != null) {
											callback.onSuccess((Bitmap) result2);
										}
										if(imageView != null) {
											imageView.setImageBitmap((Bitmap) result2);
										}
									} else {
										if (callback != null) {
											callback.onFail();
										}
										Logger.debug("ImageLoader bitmap is null=====");
									}
								} catch (Exception e) {
									Logger.printException(e);
								}
								super.onPostExecute(result2);
							}

						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						if (callback != null) {
							callback.onFail();
						}
					}
				} catch (Exception e) {
					Logger.printException(e);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
