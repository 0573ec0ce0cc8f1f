/*
 * Fetches online activation data from the given URL; a failure surfaces as an exception.
 */
package com.zenlevex.otp.service.onlineac;

/**
 * 在线激活数据下载
 */
public interface IOnlineacService {

	public String downAc(String onlineacUrl, int n) throws Exception;
}
