package com.elratec.djopoakusalah;

/*
 One item of an AudioCacheMap: where its file is, whether it is cached, its download progress
 and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as "" rather than null, which matches what AudioCacheMap.getPath gives for an unknown
     * item. progress starts at 0.
     */
    String path = "";
    boolean cached;
    int progress;
    CacheStatus status = CacheStatus.READY;

    /**
     * A blank item: READY, no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The copy shares no state with the map's entry, so changing it leaves the map alone.
     */
    CacheItem copy() {
        CacheItem result = new CacheItem();
        result.path = path;
        result.cached = cached;
        result.progress = progress;
        result.status = status;
        return result;
    }

    public CacheStatus getStatus() {
        return status;
    }
}
