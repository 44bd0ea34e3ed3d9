package com.lge.homeselector;

import android.net.Uri;

/**
 * AppManagerContract - defines constants for AppManager
 */
public final class AppManagerContract {

	/**
	 * Provider table queried for downloadable app versions.
	 */
	public final static Uri updateAppInfoUri = Uri.parse("content://com.lge.appbox.contentprovider/update_app_info");
	/**
	 * isHome4Downloadable reads app_version_code by name, not by position.
	 */
	public final static String appInfoProjection[] = { "_id", "package_name", "app_version_code", "app_type",
			"has_dep_apps" };
	
}
