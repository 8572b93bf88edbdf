// Stand-in for the Facebook SDK's app events logger: only a field type here, never made.
package com.facebook.appevents;

public class AppEventsLogger {
}
