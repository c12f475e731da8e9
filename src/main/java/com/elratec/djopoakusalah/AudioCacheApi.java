/*
 * Lists the per-item calls a bound client makes, each keyed by the item's string. Most have a
 * like-named counterpart on AudioCacheMap for path, file name, cached flag, progress and
 * CacheStatus. download adds overwrite and autoplay flags and a PendingIntent.
 */
package com.elratec.djopoakusalah;

import android.app.PendingIntent;

/*
 The item methods of AudioCacheService that a bound client calls through LocalBinder.
 */
public interface AudioCacheApi {

    boolean isItemCached(String item);

    boolean hasItem(String item);

    boolean deleteCachedFile(String item);

    void setItemPinned(String item, boolean flag);

    void setItemProgress(String item, int progress);

    String getItemPath(String item);

    CacheItem getCacheItem(String item);

    void setItemStatus(String item, CacheItem.CacheStatus status);

    void setItemProgressStatus(String item, int progress, CacheItem.CacheStatus status);

    String getItemFileName(String item);

    String getCacheDirectory();

    boolean download(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String item);
}
