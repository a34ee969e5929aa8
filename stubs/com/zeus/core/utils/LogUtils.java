// Stand-in for the zeus SDK's LogUtils under its other package name: the same class as com.zeus.log.api.LogUtils.
package com.zeus.core.utils;

public class LogUtils extends com.zeus.log.api.LogUtils {
}
