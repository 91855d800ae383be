/*
 * Retrofit endpoint for one profile's details. It sends the member's id and password plus the
 * wanted profile's id, and the answer comes back as raw text.
 */
package api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface ProfileDetailsApi {

    /** A profile's details as one profile object. */
    @FormUrlEncoded
    @POST("{folder}/profile_details.php")
    Observable<String> fetch(@Path("folder") String folder, @Field("user_id") String userId,
                             @Field("user_password") String password, @Field("to_user_id") String toUserId);
}
