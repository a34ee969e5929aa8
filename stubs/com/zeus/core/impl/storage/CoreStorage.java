// Stand-in for the zeus SDK core's CoreStorage (not served here): persists the "open all" switch.
package com.zeus.core.impl.storage;

import com.zeus.core.impl.cache.ZeusCache;

public class CoreStorage {
    public static void saveOpenAll() {
        ZeusCache.getInstance().saveBoolean("core_open_all", true);
    }
}
