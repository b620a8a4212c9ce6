// Stand-in for the Crashlytics native-crash kit, which no registry here serves: it does nothing,
// as no native code runs here.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
