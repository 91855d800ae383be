/*
 * Retrofit endpoints to block a user and to file a report. Each is a form post of the caller's
 * fields to a script under the server folder.
 */
package api;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface ReportApi {

    @FormUrlEncoded
    @POST("{folder}/block_user.php")
    Observable<String> blockUser(@Path("folder") String folder, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("{folder}/report.php")
    Observable<String> report(@Path("folder") String folder, @FieldMap Map<String, String> params);
}
