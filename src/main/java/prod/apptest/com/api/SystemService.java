/*
 * Retrofit API for the route lookup: getDomainRoute(1) requests wps/system/domainRoute?device=1
 * against the client's base URL.
 */
package prod.apptest.com.api;

import prod.apptest.com.api.modal.DomainRoute;
import prod.apptest.com.api.modal.JsonResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SystemService {

    @GET("wps/system/domainRoute")
    Call<JsonResponse<DomainRoute>> getDomainRoute(@Query("device") int device);
}
