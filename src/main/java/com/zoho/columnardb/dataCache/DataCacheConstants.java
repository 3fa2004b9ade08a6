package com.zoho.columnardb.dataCache;

/**
 * Constants of the data-cache servlet. DataCacheController implements it; no member is needed yet.
 */
public interface DataCacheConstants {

}
