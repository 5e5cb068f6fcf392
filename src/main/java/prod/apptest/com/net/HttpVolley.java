/*
 * Each instance owns one Volley queue; get() queues a string GET whose body goes to
 * onSuccessResponse and whose error, as text, goes to onFailResponse.
 */
package prod.apptest.com.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/** GET requests on Volley; the callbacks arrive on the main thread. */
public class HttpVolley {

    private final RequestQueue queue;

    public HttpVolley(Context context) {
        // The application context keeps the queue from holding on to an activity.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void get(String url, VolleyCallback callback) {
        queue.add(new StringRequest(Request.Method.GET, url, callback::onSuccessResponse,
                error -> callback.onFailResponse(String.valueOf(error))));
    }

    public interface VolleyCallback {
        void onSuccessResponse(String result);

        void onFailResponse(String result);
    }
}
