/*
 * Declares two form POSTs under the server's folder path segment, whose raw string answers arrive
 * as Observables.
 */
package network;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface ApiService {

    @FormUrlEncoded
    @POST("{folder}/respond_password.php")
    Observable<String> respondPassword(@Path("folder") String folder, @FieldMap Map<String, String> params);

    /** A list for a picker, from the script at url (such as getx_location.php). */
    @FormUrlEncoded
    @POST("{folder}/{url}")
    Observable<String> fetchData(@Path("folder") String folder, @Path("url") String url, @FieldMap Map<String, String> params);
}
