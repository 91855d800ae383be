/*
 * Retrofit call for the server configuration, posted with no body and no folder.
 */
package api;

import retrofit2.http.POST;
import rx.Observable;

public interface FolderApi {

    /** The server's settings: {"folder_name": …, "base_url": …}. */
    @POST("config.php")
    Observable<String> getFolderInfo();
}
