// Stand-in for the zeus SDK's ZeusSDK under its other package name: the same class as com.zeus.core.impl.ZeusSDK.
package com.zeus.core;

public class ZeusSDK extends com.zeus.core.impl.ZeusSDK {
}
