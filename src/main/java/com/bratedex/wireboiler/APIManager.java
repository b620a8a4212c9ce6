/*
 * Sends boiler status requests to a remote HTTP API as JSON POST bodies, through one Retrofit
 * client that is built on first use and then reused. init must run first, because both request
 * methods read the device id and password from decrypted preferences through the stored context.
 * If either value is missing they return null without touching the network. Calls go through
 * execute, so they block the calling thread and report network failures as IOException.
 */
package com.bratedex.wireboiler;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.WifiHelper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class APIManager {
    /**
     * Default base URL. Retrofit resolves the relative paths "getstatus" and "setparams" under it,
     * and the system property "wireboiler.api.url" can replace it.
     */
    private static final String API_URL = "https://api.boiler.example/dud/";
    private static final String TAG = "APIManager";

    /**
     * Null until the first getRetrofit call; every later call returns this same instance.
     */
    private static Retrofit retrofit;
    private static Context appContext;

    /**
     * Builds the client only once, so the interceptor level and the base URL are fixed by whatever
     * was in effect on the first request.
     */
    private static Retrofit getRetrofit() {
        if (retrofit != null) {
            return retrofit;
        }

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request bodies carry the device credentials, so they are not logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("wireboiler.api.url", API_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit;
    }

    /**
     * Keeps the application context rather than the passed one, so this static field never holds
     * on to a single Activity.
     */
    public static void init(Context context) {
        appContext  = context.getApplicationContext();
    }

    /**
     * Returns null when either credential is absent, so callers must check for null before reading
     * the Response.
     */
    public static Response<StatusResponse> getStatus() throws IOException {
        String deviceid = WifiHelper.loadDecryptedPreference("KEY", appContext);
        String devicepass = WifiHelper.loadDecryptedPreference("PASSWORD", appContext);
        if (deviceid != null && devicepass != null) {
            return APIManager.getRetrofit().create(DudService.class)
                .getStatus(new DudCredentials(deviceid, devicepass)).execute();
        } else {
            return null;
        }
    }

    /**
     * Sends the given status as "params" beside the credentials, and parses the reply body into
     * the same SetParamsBody shape.
     */
    public static Response<SetParamsBody> setParams(StatusResponse.BoilerStatus status) throws IOException {
        String deviceid = WifiHelper.loadDecryptedPreference("KEY", appContext);
        String devicepass = WifiHelper.loadDecryptedPreference("PASSWORD", appContext);
        if (deviceid != null && devicepass != null)  {
            return APIManager.getRetrofit().create(DudService.class)
                    .setParams(new APIManager.SetParamsBody(deviceid, devicepass, status)).execute();
        } else {
            return null;
        }
    }

    private interface DudService {
        @POST("getstatus")
        Call<StatusResponse> getStatus(@Body DudCredentials body);

        @POST("setparams")
        Call<SetParamsBody> setParams(@Body SetParamsBody body);
    }

    /**
     * The default Gson naming serializes these fields under their own names, giving the JSON
     * members "deviceid" and "devicepass".
     */
    private static class DudCredentials {
        private String deviceid;
        private String devicepass;

        public DudCredentials(String deviceid, String devicepass) {
            this.deviceid = deviceid;
            this.devicepass = devicepass;
        }
    }

    /**
     * Gson also binds the inherited credential fields, so one body carries "params", "deviceid"
     * and "devicepass".
     */
    public static class SetParamsBody extends DudCredentials {
        @SerializedName("params")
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
