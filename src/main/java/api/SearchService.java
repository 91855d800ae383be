/*
 * Retrofit endpoints for searching profiles and acting on them: shortlisting, sending an interest
 * and answering one. Every call names the server folder in the path and returns the raw response
 * text as an rx Observable, leaving parsing to the caller.
 */
package api;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface SearchService {

    /** A page of profiles for a listType; array fields repeat their key[], so the form is built by the caller. */
    @POST("{folder}/search.php")
    Observable<String> search(@Path("folder") String folder, @Body RequestBody form);

    /**
     * ProfileActionsAdapter sends true to add a profile and false to remove it. Retrofit writes
     * the boolean into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST("{folder}/shortlist.php")
    Observable<String> shortlist(@Path("folder") String folder, @Field("user_id") String userId,
                                 @Field("user_password") String password, @Field("to_user_id") String toUserId,
                                 @Field("shortlist") boolean shortlist);

    @FormUrlEncoded
    @POST("{folder}/send_interest.php")
    Observable<String> sendInterest(@Path("folder") String folder, @Field("user_id") String userId,
                                    @Field("user_password") String password, @Field("to_user_id") String toUserId);

    /** answer is "accept" or "reject". */
    @FormUrlEncoded
    @POST("{folder}/respond_interest.php")
    Observable<String> respondInterest(@Path("folder") String folder, @Field("user_id") String userId,
                                       @Field("user_password") String password, @Field("to_user_id") String toUserId,
                                       @Field("answer") String answer);
}
