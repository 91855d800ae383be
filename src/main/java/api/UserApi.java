/*
 * Retrofit endpoints for member account scripts: logging in with a user name, password and type,
 * fetching details, recovering a password, sending a contact-us message and posting registration
 * pages. The details, password and contact calls take their form fields from a map the caller
 * builds, and register takes a prebuilt body. Every call returns raw response text.
 */
package api;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface UserApi {

    @FormUrlEncoded
    @POST("{folder}/login.php")
    Observable<String> logIn(@Path("folder") String folder, @Field("user_name") String userName,
                             @Field("user_password") String password, @Field("type") String type);

    @FormUrlEncoded
    @POST("{folder}/user_details.php")
    Observable<String> getUserDetails(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/forgot_password.php")
    Observable<String> forgotPassword(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/contact_us.php")
    Observable<String> contactUs(@Path("folder") String folder, @FieldMap Map<String, String> params);

    /** A registration page; array fields repeat their key[], so the form is built by the caller. */
    @POST("{folder}/register.php")
    Observable<String> register(@Path("folder") String folder, @Body RequestBody form);
}
