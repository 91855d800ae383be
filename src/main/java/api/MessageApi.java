/*
 * Retrofit endpoints to list messages and to send one. Both are form posts to scripts under the
 * server folder, with fields from the caller's map, and both return raw response text.
 */
package api;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface MessageApi {

    @FormUrlEncoded
    @POST("{folder}/messages.php")
    Observable<String> getMessages(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/send_message.php")
    Observable<String> sendMessage(@Path("folder") String folder, @FieldMap Map<String, String> params);
}
