// Stand-in for the Flurry analytics agent, for building and running without it
// (the served Flurry release lacks onStartSession(Context, String)). No session is started and nothing is sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }
}
