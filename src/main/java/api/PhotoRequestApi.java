/*
 * Retrofit endpoint that posts a photo request with the caller's fields to the folder's
 * photo_request.php and emits the raw response.
 */
package api;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface PhotoRequestApi {

    @FormUrlEncoded
    @POST("{folder}/photo_request.php")
    Observable<String> requestPhoto(@Path("folder") String folder, @FieldMap Map<String, String> params);
}
