package com.bratedex.wireboiler;

import android.content.Context;

import com.google.gson.a.c;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.WifiHelper;

import java.io.IOException;

import okhttp3.x;

import retrofit2.b.o;
import retrofit2.k;
import retrofit2.l;

public class APIManager {
    private static final String API_URL = "https://api.boiler.example/dud/";
    private static final String TAG = "APIManager";

    private static l retrofit;
    private static Context appContext;

    /**
     * Built on first use and reused for every later call.
     */
    private static l getRetrofit() {
        if (retrofit != null) {
            return retrofit;
        }

        okhttp3.a.a_2 interceptor = new okhttp3.a.a_2();
        // Request bodies carry the device credentials, so they are not logged
        interceptor.a(okhttp3.a.a_2.a_3.BASIC);

        x client = new x.a_2()
                .a(interceptor)
                .a();

        retrofit = new l.a_2()
                .a(API_URL)
                .a(client)
                .a(retrofit2.a.a.a_2.a())
                .a();

        return retrofit;
    }

    public static void init(Context context) {
        // Holds the application context so the static field keeps no activity alive. Must run
        // before getStatus or setParams.
        appContext  = context.getApplicationContext();
    }

    public static k<StatusResponse> getStatus() throws IOException {
        // Credentials are read again on each call, so a newly saved pair takes effect without a
        // restart.
        String deviceid = WifiHelper.loadDecryptedPreference("KEY", appContext);
        String devicepass = WifiHelper.loadDecryptedPreference("PASSWORD", appContext);
        // If either credential is missing, no request is made and callers receive null.
        if (deviceid != null && devicepass != null) {
            return APIManager.getRetrofit().a(DudService.class)
                .getStatus2(new DudCredentials(deviceid, devicepass)).a();
        } else {
            return null;
        }
    }

    public static k<SetParamsBody> setParams(StatusResponse.BoilerStatus status) throws IOException {
        String deviceid = WifiHelper.loadDecryptedPreference("KEY", appContext);
        String devicepass = WifiHelper.loadDecryptedPreference("PASSWORD", appContext);
        if (deviceid != null && devicepass != null)  {
            return APIManager.getRetrofit().a(DudService.class)
                    .setParams2(new APIManager.SetParamsBody(deviceid, devicepass, status)).a();
        } else {
            return null;
        }
    }

    private interface DudService {
        @o(a = "getstatus")
        retrofit2.b_2<StatusResponse> getStatus2(@retrofit2.b.a_2 DudCredentials body);

        @o(a = "setparams")
        retrofit2.b_2<SetParamsBody> setParams2(@retrofit2.b.a_2 SetParamsBody body);
    }

    private static class DudCredentials {
        private String deviceid;
        private String devicepass;

        public DudCredentials(String deviceid, String devicepass) {
            this.deviceid = deviceid;
            this.devicepass = devicepass;
        }
    }

    /**
     * Extends DudCredentials so the body holds both credentials alongside the status, which is
     * named "params".
     */
    public static class SetParamsBody extends DudCredentials {
        @c(a = "params")
        StatusResponse.BoilerStatus params;

        public SetParamsBody(String deviceid, String devicepass, StatusResponse.BoilerStatus params) {
            super(deviceid, devicepass);
            this.params = params;
        }

        public StatusResponse.BoilerStatus getParams()
        {
            return params;
        }
    }
}
