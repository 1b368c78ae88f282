/*
 * Stand-in for the Baidu map SDK's BaiduMapNavigation, which no registry serves. The Baidu map app
 * is another program: when it is installed the route goes to it by its URI scheme, otherwise
 * BaiduMapAppNotSupportNaviException is thrown, as with the SDK when web navigation is off.
 */
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class BaiduMapNavigation {
	static final String MAP_PACKAGE = "com.baidu.BaiduMap";

	public static void setSupportWebNavi(boolean support) {
	}

	public static void openBaiduMapNavi(NaviParaOption para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		try {
			context.getPackageManager().getPackageInfo(MAP_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new BaiduMapAppNotSupportNaviException("Baidu map app is not installed");
		}
		String uri = "baidumap://map/direction?destination=latlng:" + para.endPoint.latitude + ","
				+ para.endPoint.longitude + "|name:" + para.endName + "&mode=driving";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setPackage(MAP_PACKAGE);
		context.startActivity(intent);
	}

	public static void finish(Context context) {
	}
}
