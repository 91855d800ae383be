/*
 * Retrofit endpoints for the buzzer scripts under the server folder: load, update and an OTP step.
 * Each posts a form built from the caller's map and returns the raw response text as an rx
 * Observable.
 */
package api;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface BuzzerApi {

    @FormUrlEncoded
    @POST("{folder}/buzzer.php")
    Observable<String> loadBuzzer(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/update_buzzer.php")
    Observable<String> updateBuzzer(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/buzzer_otp.php")
    Observable<String> buzzerOtp(@Path("folder") String folder, @FieldMap Map<String, String> params);
}
