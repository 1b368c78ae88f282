/*
 * Stand-in for the Baidu map SDK's exception, which no registry serves: the Baidu map app is
 * missing or cannot navigate.
 */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
