// Stand-in for the Adjust SDK's AdjustEvent (not served here): an event token, sent nowhere.
package com.adjust.sdk;

public class AdjustEvent {
    public AdjustEvent(String eventToken) {
    }
}
