// Stand-in for the Fabric crash-reporting SDK, which no registry here serves: setting it up does
// nothing; the Crashlytics stand-in writes its reports to the Android log.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
