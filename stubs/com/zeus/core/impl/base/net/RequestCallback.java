// Stand-in for the zeus SDK core's RequestCallback (not served here): the same as Callback.
package com.zeus.core.impl.base.net;

public interface RequestCallback extends Callback {
}
