// Stand-in for the Google Analytics Tracker (play-services-analytics), for building and running without it.
// Hits are dropped: nothing is kept and nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
