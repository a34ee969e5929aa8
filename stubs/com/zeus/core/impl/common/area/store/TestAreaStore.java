// Stand-in for the zeus SDK core's TestAreaStore (not served here): persists the test area id.
package com.zeus.core.impl.common.area.store;

import com.zeus.core.impl.cache.ZeusCache;

public class TestAreaStore {
    public static void saveArea(String area) {
        ZeusCache.getInstance().saveString("core_test_area", area);
    }
}
