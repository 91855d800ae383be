/*
 * Retrofit endpoint for the featured profiles shown with another profile. The member's id and
 * password go as form fields, with the viewed profile's id as to_user_id.
 */
package api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface FeaturedProfilesApi {

    /** The featured profiles shown under a profile: a JSON list of profiles. */
    @FormUrlEncoded
    @POST("{folder}/featured_profiles.php")
    Observable<String> fetch(@Path("folder") String folder, @Field("user_id") String userId,
                             @Field("user_password") String password, @Field("to_user_id") String toUserId);
}
