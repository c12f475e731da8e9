package com.elratec.djopoakusalah;

/*
 Told of every status change of a cache item.
 */
public interface StatusListener {

    /**
     * Called with the item's key, which the tests use as its URL, and the status it now has.
     */
    void onStatusChanged(String item, CacheItem.CacheStatus status);
}
