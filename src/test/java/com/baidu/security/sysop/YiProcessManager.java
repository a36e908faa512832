package com.baidu.security.sysop;

/** Stands in for the Yi platform's process manager, which PackageUtils.cleanCriticalAll looks up. */
public class YiProcessManager {
	public static void cleanCriticalAll() {
	}
}
