/*
 * Stand-in for Universal Image Loader's old utils.DiscCacheUtils, which no published release next to
 * the 1.9.5 jar on the class path has: written from this app's calls (Profile, GCMBroadcastReceiver,
 * TalkListAdapter, TalkInviteListAdapter), it hands on to 1.9.5's utils.DiskCacheUtils.
 */
package com.nostra13.universalimageloader.utils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public final class DiscCacheUtils {

	private DiscCacheUtils() {
	}

	/** Removes the image of imageUri from the disk cache (ImageLoader.getDiscCache()). */
	public static boolean removeFromCache(String imageUri, DiskCache discCache) {
		return DiskCacheUtils.removeFromCache(imageUri, discCache);
	}
}
