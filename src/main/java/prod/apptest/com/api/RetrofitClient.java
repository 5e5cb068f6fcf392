/*
 * Builds and caches the Retrofit and OkHttp clients used for API calls, all sharing static state:
 * a base URL, a User-Agent string and one connection pool. Call setBaseURL and setUserAgent before
 * the first request. getRetrofitInstance builds lazily from BASE_URL, and requests on these
 * clients pass through an interceptor that adds User-Agent, Cache-Control and Merchant headers.
 * getCleanURL reduces a host string to scheme plus host before it becomes a Retrofit base URL. A
 * short-timeout variant builds a fresh, uncached client on each call.
 */
package prod.apptest.com.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.utils.SystemUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit = null;
    private static OkHttpClient client = null;
    private static String BASE_URL = "";
    private static String userAgent;
    /**
     * Up to 10 idle connections, each kept alive for 15 seconds, shared only by the cached client
     * from getOkHttpClient.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool(10, 15, TimeUnit.SECONDS);

    public static void setBaseURL(String baseURL) {
        RetrofitClient.BASE_URL = RetrofitClient.getCleanURL(baseURL);
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void setUserAgent(Context context, String appVer, String uuid) {
        String userAgent;
        // WebSettings.getDefaultUserAgent needs API 17; below that, or if the call throws, the JVM
        // http.agent property is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }

        // Escape non-printable characters so the value is a valid header
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c > '\u001f' && c < '\u007f') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }

        // The result is the escaped agent with "; wv" swapped for "; xx-xx", then "/" and the
        // device brand, then " AppShellVer:" and appVer, then " UUID/" and uuid.
        RetrofitClient.userAgent = String.format("%s/%s AppShellVer:%s UUID/%s", sb.toString().replace("; wv", "; xx-xx"), SystemUtil.getDeviceBrand(), appVer, uuid);
    }

    public static void setUserAgent(String userAgent) {
        RetrofitClient.userAgent = userAgent;
    }

    public static String getUserAgent() {
        return RetrofitClient.userAgent;
    }

    public static String getCleanURL(String baseUrl) {
        return getCleanURL(baseUrl, true);
    }

    /**
     * The scheme is https when the input contains "https" or contains no "http" at all, otherwise
     * http; then every "http:" or "https:" is stripped.
     */
    public static String getCleanURL(String baseUrl, boolean isRemovePath) {
        String protocol = "http";
        if (!baseUrl.contains("http")) {
            protocol = "https";
        }
        if (baseUrl.contains("https")) {
            protocol = "https";
        }
        baseUrl = baseUrl.replaceAll("(https|http):", "");
        if (isRemovePath) {
            return String.format("%s://%s", protocol, baseUrl.replaceAll("(//|/.*|\\s)", "")).replaceAll("////", "//");
        } else {
            return String.format("%s://%s", protocol, baseUrl).replaceAll("////", "//");
        }
    }

    public static Retrofit getRetrofitInstance() {
        // Built only once from BASE_URL; a later setBaseURL has no effect here unless
        // getRetrofitInstance(String) runs, which rebuilds.
        if (RetrofitClient.retrofit == null) {
            RetrofitClient.retrofit = getRetrofitInstance(BASE_URL);
        }
        return RetrofitClient.retrofit;
    }

    /**
     * Always builds a new Retrofit and overwrites the cached one, so the no-argument getter
     * returns this instance afterwards; it reuses the shared OkHttp client.
     */
    public static Retrofit getRetrofitInstance(String baseURL) {

        // Retrofit rejects a base URL whose path does not end in "/", and the cleaned URL ends at
        // the host with no slash.
        String mBaseURL = getCleanURL(baseURL) + "/";

        Gson gson = new GsonBuilder().setLenient().create();
        RetrofitClient.retrofit = new Retrofit.Builder()
                .baseUrl(mBaseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(getOkHttpClient())
                .build();
        return RetrofitClient.retrofit;
    }

    public static Retrofit getRetrofitShortTimeoutInstance(String baseURL) {
        String mBaseURL = getCleanURL(baseURL) + "/";

        Gson gson = new GsonBuilder().setLenient().create();

        // A new client with its own default pool is created per call and not cached; the 3-second
        // connect and 5-second read/write limits make an unreachable host fail within seconds.
        OkHttpClient httpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(chain -> {
                    Request original = chain.request();

                    // header() replaces any existing value of that name, and the method and body
                    // carry over unchanged; userAgent and merchant are read each time a request
                    // runs.
                    Request request = original.newBuilder()
                            .header("User-Agent", RetrofitClient.userAgent)
                            .header("Cache-Control", "no-cache")
                            .header("Merchant", AppTestApp.merchant)
                            .method(original.method(), original.body())
                            .build();

                    return chain.proceed(request);
                })
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(mBaseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
    }

    public static OkHttpClient getOkHttpClient() {
        // Created once and reused; because its interceptor reads userAgent and AppTestApp.merchant
        // per request, later changes to them still reach this cached client.
        if (RetrofitClient.client == null) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request original = chain.request();

                        Request request = original.newBuilder()
                                .header("User-Agent", RetrofitClient.userAgent)
                                .header("Cache-Control", "no-cache")
                                .header("Merchant", AppTestApp.merchant)
                                .method(original.method(), original.body())
                                .build();

                        return chain.proceed(request);
                    });
            // set connectionPool
            httpClientBuilder.connectionPool(connectionPool);
            RetrofitClient.client = httpClientBuilder.build();
        }
        return RetrofitClient.client;
    }
}
