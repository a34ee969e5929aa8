// Stand-in for the zeus SDK core's DebugSwitch (not served here): the show-user-id debug switch, off until set.
package com.zeus.core.impl.common.debug;

public class DebugSwitch {
    private static boolean showUserId;

    public static boolean isShowUserId() {
        return showUserId;
    }

    public static void setShowUserId(boolean show) {
        showUserId = show;
    }
}
