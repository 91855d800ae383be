/*
 * Runs the launch flow as a small state machine over three layouts (welcome, login, retry),
 * tracked in screenState, with one shared progress dialog shown while work runs. onCreate checks
 * connectivity and then startLoading fetches the config. The config callback saves the folder name
 * and base url in AppPreferences, which every later request reads. Only after that does it ask for
 * user details, and only if an id and password are saved. Both that path and manual login end in
 * navigateToNextScreen, which reads status and register_step to choose welcome, registration or a
 * redirected page, while loadingInProgress and loadSubscription keep loads from overlapping and
 * let onDestroy cancel the pending call.
 */
package com.aldevex.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ezhavamangalyam.app.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.ErrorReporter;
import com.aldevex.app.NetworkChecker;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;

import com.google.firebase.FirebaseApp;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import android.view.ContextThemeWrapper;

import storage.LocalDataStore;

import app.registration.SearchFragment;

import java.util.HashMap;

import org.apache.commons.lang3.math.NumberUtils;

import api.FolderApi;
import api.RequestParams;
import api.UserApi;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.schedulers.Schedulers;
import androidx.core.content.ContextCompat;
import rx.android.schedulers.AndroidSchedulers;
import callbacks.ResponseCallback;

/**
 * Main activity of the app. Shows a progress dialog at initial state.
 * <p>
 * Downloads the folder name and the base url from the server. If they are okay and
 * a session is saved, gets the status of the user (whether in the middle of
 * registration or not). Finally opens the next activity according to the status,
 * or shows the log in / register screen.
 */
public class MainActivity extends AppCompatActivity	{

    /**
     * Created once in onCreate and reused for both the initializing and the login messages; every
     * dismissal goes through dismissProgressDialog, which does nothing if the dialog is not
     * showing.
     */
    ProgressDialog progressDialog ;
    /**
     * Set to this in onCreate; the anonymous callbacks use it to hand a Context to static helpers.
     */
    Context context ;

    public MainActivity() {
        new Handler();
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    private void showWelcomeScreen() {
        // Firebase is initialized before the messaging token is requested; the token is only
        // logged, and a failed task returns early so the welcome layout is still shown.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()  {
            @Override
            public void onComplete(Task<String> task)	{
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                AppLogger.info( "nikkah", "nikkah token:"+ token);
            }
        });
        // The state is set before the layout swap so onBackPressed treats this screen as top level
        // and shows the exit dialog.
        screenState = STATE_WELCOME_SCREEN ;
        setContentView(R.layout.main_log_in_or_register);
        Button logInButton = (Button) findViewById(R.id.buttonLogInNav);
        Button registerButton = (Button) findViewById(R.id.buttonRegisterNav);
        logInButton.setOnClickListener(new View.OnClickListener()    {
            @Override
            public void onClick(View v) {
                showLoginScreen();
            }
        })	;
        registerButton.setOnClickListener(new View.OnClickListener()     {
            @Override
            public void onClick(View v) {
					// Closes this activity and then starts registration, so this screen is not
					// left underneath it.
					finish();
					openRegistration();
            }
        })	;

        TextView contactUsTextView = (TextView) findViewById(R.id.textViewContactUs)	;
        // ORs the underline flag into the existing paint flags so the view's other flags are kept.
        contactUsTextView.setPaintFlags(contactUsTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        contactUsTextView.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                openActivity(ContactFormActivity.class);
            }
        })	;
    }

    /**
     * Always returns false; no state is read.
     */
    public static boolean isDisabled()	{
        return  false ;
    }

    private	void showLoginScreen()	{

        // Marks the login state so back returns to the welcome screen instead of asking to exit.
        screenState = STATE_LOGIN_SCREEN ;
        setContentView(R.layout.main_log_in);
        TextView forgotPasswordTextView = (TextView) findViewById(R.id.textViewForgotPassword)	;
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        })	;
        final EditText userNameEdit = (EditText) findViewById(R.id.editTextUserName);
        final EditText passwordEdit = (EditText) findViewById(R.id.editTextUserPassword);

        final Button logInButton = (Button) findViewById(R.id.buttonLogIn);
        logInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The name is checked before the password, so with both empty only the name
                // message appears; neither field is trimmed, so a value of only spaces passes.
                if (userNameEdit.getText().toString().isEmpty()) {
                    ToastHelper.show(getApplicationContext(), R.string.main_activity_name_cannot_empty);

                    return;
                }	else if (passwordEdit.getText().toString().isEmpty())	{
                    ToastHelper.show(getApplicationContext(), R.string.main_activity_password_cannot_empty);
                    return;
                }
                // The dialog is not cancelable, so the user waits until one of the two callbacks
                // below dismisses it.
                progressDialog.setMessage(getString(R.string.main_activity_log_in_wait_message));
                progressDialog.show();
                String userName = userNameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Logs in under the folder name that loadAppConfig saved; the request runs on the
                // io scheduler and results return on the main thread so the callbacks can touch
                // views.
                getUserApi()
                        .logIn(AppPreferences.getInstance().getFolderName(),userName, password,"both")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResponseCallback<String>()	{

                            @Override
                            public void call(String response) {
                                // Status 1 is success. Contact info is saved first, then the whole
                                // response is stored in LocalDataStore, and navigateToNextScreen
                                // reads that same response to pick the next screen.
                                if ( ResponseParser.getStatus(response) == 1 ) {
                                    String paymentHelpNumber =  ResponseParser.getString(response, "payment_help_number");
                                    String contact_whatsapp_link =  ResponseParser.getString(response, "contact_whatsapp_link");
                                    AppPreferences.getInstance().setContactInfo(paymentHelpNumber, contact_whatsapp_link );

                                    dismissProgressDialog();
                                    LocalDataStore.getInstance(getApplicationContext()).store(response);
                                    navigateToNextScreen(response);
                                } else  {
                                    dismissProgressDialog();
                                    ErrorReporter.report("u:" ) ;
                                    // The server's reason field becomes the toast text.
                                    showToast(ResponseParser.getString(response, "reason"));
                                }
                            }
                        },	new ResponseCallback<Throwable>()	{

                            @Override
                            public void call(Throwable throwable) {
                                dismissProgressDialog();
                                // Transport or parsing failures show a generic retry message and
                                // leave the login form in place.
                                showToast(getString(R.string.dummy_error_try_again));
                            }
                        });
            }
        });
    }

    private void	showRetryScreen()	{

        // Every failed load ends here; the retry button reruns startLoading, which shows the
        // dialog again and refetches the config.
        screenState = STATE_RETRY_SCREEN ;
        setContentView(R.layout.main_retry);
        Button retryButton = (Button) findViewById(R.id.buttonRetry);
        try {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoading();
                }
            });
        } catch (Exception exp ) {

        }
    }

    /**
     * Which layout is shown. It starts at 0, which matches none of the constants, so back on the
     * initial or retry layout shows the exit dialog.
     */
    private int	screenState ;
    private static final int STATE_WELCOME_SCREEN = 1 ;
    private static final int STATE_LOGIN_SCREEN = 2 ;
    private static final int STATE_RETRY_SCREEN = 3 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plain main layout sits under the initializing dialog until loading picks a real
        // screen.
        setContentView(R.layout.main);

        context = this ;
        // Must run before showInitializingDialog, which uses progressDialog without a null check.
        createProgressDialog();

        // clear the store at the beginning
        LocalDataStore.getInstance(this).clear();
        showInitializingDialog();
        iconImageView = (ImageView) findViewById(R.id.iconLayout);
        // The icon stays hidden unless the package name equals this exact id.
        if ( getApplicationContext().getPackageName().equals("com.aldevex.app.full") ) {
            iconImageView.setVisibility(View.VISIBLE);
        }
        // When offline at start, no request is made and the retry screen is shown directly; retry
        // then attempts the load.
        if (! NetworkChecker.isConnected(context)) {
            AppLogger.debug("matrimony:", "nikkah" + getString(R.string.network_not_found));
            Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            dismissProgressDialog();
            showRetryScreen();
        } else {
            startLoading();
        }
    }

    private void	openActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    /**
     * Called from onCreate and from the retry button; loadAppConfig ignores the call while a load
     * is already running.
     */
    private  void	startLoading()	{
        showInitializingDialog();
        loadAppConfig();
    }

    /**
     * Reads redirect_page from the user details; if it is missing or not an int, the page stays 0
     * and is still passed to NotificationActivity.openPage.
     */
    private void startRedirectedPage(JSONObject userDetails) {
        int redirectPage = 0 ;
        try {
            redirectPage = userDetails.getInt("redirect_page");
        } catch (JSONException exp) {

        }
        AppLogger.info( "nikkah" , "startRedirectedPage: at "+  redirectPage);
        NotificationActivity.openPage(this,redirectPage,null, null);
        // Closes this activity after starting the target page so it is not left on the back stack.
        finish();
    }

    private void openRegistration()	{
        Intent intent = new Intent( this, RegistrationActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the request is made again whenever the permission is still
        // missing.
        requestNotificationPermission();
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String [] PERMISSIONS = {android.Manifest.permission.POST_NOTIFICATIONS};
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 128);
            }
        }
    }

    /**
     * Can be called any number of times; it dismisses only a dialog that is showing.
     */
    private	void	dismissProgressDialog()	{
        if ( progressDialog != null ) {
            if ( progressDialog.isShowing())	{
                progressDialog.dismiss();
            }
        }
    }
    @Override
    protected void onPause() {
        AppLogger.debug("matrimony:", "nikkah onPause()");
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels whichever call loadSubscription currently holds, config or user details, so its
        // callbacks do not run after destruction.
        if ( loadSubscription != null ) {
            loadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Builds the folder API from RegistrationActivity's config client, not from the ApiClient that
     * getUserApi uses.
     */
    public static FolderApi getFolderApi() {
        return RegistrationActivity.getConfigClient().create(FolderApi.class);
    }

    private void loadAppConfig() {
        // Blocks overlapping loads, for example two quick taps on retry; the failure callbacks and
        // the user-details result clear the flag.
        if ( loadingInProgress ) {
            return ;
        }
        loadingInProgress = true ;
        loadSubscription = getFolderApi()
                .getFolderInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>()  {
                    @Override
                    public void call(String  result)	{
                        // Both values are required. parseFolderName returns null on bad JSON or a
                        // missing key, and base_url defaults to null, so either gap leads to the
                        // retry screen.
                        String folderName = parseFolderName(result) ;
                        String baseUrl = ResponseParser.getStringOrDefault(result,"base_url",null) ;

                        if ( folderName == null || baseUrl == null ) {
                            loadingInProgress= false ;
                            showRetryScreen();
                            dismissProgressDialog();
                            logInfo( " folderName null "+ result );
                            return;
                        }
                        // Saved before any user call, because requestUserDetails and login both
                        // read the folder name from AppPreferences.
                        AppPreferences appPreferences = AppPreferences.getInstance();
                        appPreferences.setFolderName(folderName) ;
                        appPreferences.putString("base_url", baseUrl) ;

                        // A session needs both a saved user id and password; otherwise the welcome
                        // screen is shown with no server call.
                        if (hasSavedSession()) {
                            // The user-details subscription replaces the config one in
                            // loadSubscription, so onDestroy cancels the call that is still
                            // pending; "both" is sent as the member type.
                            loadSubscription = requestUserDetails(context, new ResponseCallback<String>()   {
                                @Override
                                public void call(String response) {
                                    loadingInProgress = false;
                                    // A non-success status shows the server's reason and goes to
                                    // the welcome screen to log in again; a transport error below
                                    // goes to retry instead.
                                    if ( ResponseParser.getStatus(response) == 1 ) {
                                        dismissProgressDialog();
                                        String paymentHelpNumber =  ResponseParser.getString(response, "payment_help_number");
                                        String contact_whatsapp_link =  ResponseParser.getString(response, "contact_whatsapp_link");
                                        AppPreferences.getInstance().setContactInfo(paymentHelpNumber, contact_whatsapp_link );
                                        LocalDataStore.getInstance(getApplicationContext()).store(response);
                                        navigateToNextScreen(response);
                                    } else {
                                        dismissProgressDialog();
                                        showToast(ResponseParser.getString(response, "reason"));
                                        showWelcomeScreen();
                                    }
                                }
                            }, new ResponseCallback<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    loadingInProgress = false;
                                    showRetryScreen();
                                    dismissProgressDialog();
                                    AppLogger.error("matrimony:", "nikkah error:" , throwable);
                                    logError("loadUserDetails", throwable);
                                }
                            }, "both");
                        } else {
                            dismissProgressDialog();
                            showWelcomeScreen();
                        }
                        AppLogger.info( "matrimony:", "nikkah result:" + folderName);
                    }
                }, new ResponseCallback<Throwable>()  {
                    @Override
                    public void call(Throwable throwable) {
                        loadingInProgress = false;
                        dismissProgressDialog();
                        showRetryScreen();
                        AppLogger.error("matrimony:", "nikkah result " , throwable);
                        logError("getFolderName", throwable);
                    }
                })	;
    }

    private ImageView iconImageView;

    /**
     * Returns null instead of throwing when the response is not JSON or has no folder_name string,
     * and loadAppConfig treats that as a failed load.
     */
    private String parseFolderName(String response) {
        try {
            return new JSONObject(response).getString("folder_name");
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Builds the user API from ApiClient's instance on every call.
     */
    public static	UserApi getUserApi()	{
        return ApiClient.getInstance().create(UserApi.class);
    }

    /**
     * Asks for the current user's own details (type self, fval 1) in the saved folder; the
     * subscription is not returned, so callers cannot cancel it.
     */
    public static void	requestSelfStatus(Context context,final ResponseCallback<String> listener, final ResponseCallback<Throwable> failureListener)   {
        final AppPreferences appPreferences = AppPreferences.getInstance() ;
        final HashMap<String, String> params = RequestParams.build(context);

        params.put("type", "self");
        params.put("fval", "1");

        RegistrationActivity.getUserDetailsApi().getUserDetails(appPreferences.getFolderName(),params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener, failureListener) ;
    }

    /**
     * memberType is sent as type, and ncounter carries the stored notificationCount (0 if never
     * set), so a count of 5 sends ncounter=5; the subscription is returned so the caller can
     * cancel it.
     */
    public static Subscription  requestUserDetails(Context context, final ResponseCallback<String> listener, final ResponseCallback<Throwable> failureListener, String memberType)  {
        final AppPreferences appPreferences = AppPreferences.getInstance() ;
        HashMap<String, String> params = RequestParams.build(context);
        params.put("type", memberType );
        params.put("ncounter", String.valueOf(appPreferences.getInt("notificationCount", 0)));
        return RegistrationActivity.getUserDetailsApi().getUserDetails(appPreferences.getFolderName(),params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener, failureListener) ;
    }

    /**
     * Returns true when nothing is checked: below API 23, with a null context, or with a null
     * array. Otherwise it returns false at the first permission not granted, so one missing
     * permission out of two gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from login returns to welcome; every other state, including the initial 0, asks for
        // confirmation before closing.
        if ( screenState == STATE_LOGIN_SCREEN) {
            showWelcomeScreen();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Set when loadAppConfig starts a request and cleared by its failure callbacks and by the
     * user-details result.
     */
    private boolean loadingInProgress;
    /**
     * Holds the latest pending request so onDestroy can cancel it.
     */
    private Subscription loadSubscription;

    /**
     * Routes on the parsed response. Status 0 goes to welcome; missing user_data or bad JSON goes
     * to retry; missing register_step goes to welcome; otherwise the step decides. For example,
     * register_step 4 opens the redirected page and subscribes to topics, while 3 or less reopens
     * registration.
     */
    private void	navigateToNextScreen(final String userDetails) {
        AppLogger.info("matrimony:", "nikkah navigateToNextActivity");
        try {
            JSONObject jsonUserDetails = new JSONObject(userDetails);
            // getInt throws if status is absent, and the outer catch turns that into the retry
            // screen.
            if ( jsonUserDetails.getInt("status") == 0 ) {
                AppPreferences.getInstance().setRegisterStep(0);
                dismissProgressDialog();
                showWelcomeScreen();
                return ;
            }
            if (jsonUserDetails.has("user_data")) {
                AppPreferences appPreferences = AppPreferences.getInstance();
                int registerStep = 0;
                try {
                    JSONObject userData = jsonUserDetails.getJSONObject("user_data");
                    if (userData.has("register_step")) {
                        registerStep = userData.getInt("register_step");
                        // If any of these keys is absent, the inner catch runs before anything is
                        // saved, resetting the step to 0 and showing welcome.
                        String userId = userData.getString("user_id");
                        String userPassword = userData.getString("user_password");
                        String userGender = userData.getString("user_gender");
                        appPreferences.setRegisterStep(registerStep);
                        appPreferences.setUserId(userId);
                        appPreferences.setUserPassword(userPassword);
                        // Gender is saved as a search item whose key and label are both the raw
                        // value.
                        appPreferences.putSearchItem( "user_gender", new RegistrationActivity.SearchItem(userGender,userGender));

                        // Any step above 3 counts as finished registration.
                        if (registerStep > 3) {
                            finish();
                            startRedirectedPage(jsonUserDetails);
                            subscribeMembershipTopics() ;
                        } else {
                            finish();
                            openRegistration();
                        }
                    } else {    // no need put loading page here
                        appPreferences.setRegisterStep(0);
                        dismissProgressDialog();
                        showWelcomeScreen();
                    }
                } catch (JSONException je) {
                    AppLogger.error("matrimony:", "nikkah ERROR ", je)	;
                    appPreferences.setRegisterStep(0);
                    dismissProgressDialog();
                    showWelcomeScreen();
                    logError("json error", je);
                }
            } else {
                showRetryScreen();
                dismissProgressDialog();
                logError("user_data",new RuntimeException(" user_data not found"));
            }
        }	catch (JSONException je) {
            AppLogger.error("matrimony:", "nikkah ERROR", je)	;
            showRetryScreen();
            dismissProgressDialog();
            // The report carries the stored user id and the raw response text that failed to
            // parse.
            logError("response:|"+ SearchFragment.getUserDataField(context, "user_id") + "|" + userDetails, je);
        }

    }

    private void subscribeMembershipTopics() {
        // The package id defaults to 1 when the stored field is missing or not a number. Id 1
        // joins the free topic and any other id joins the premium topic; every member also joins
        // the all-members topic.
        int packageId = NumberUtils.toInt(SearchFragment.getUserDataField(getApplicationContext(), "user_package_id"), 1);
        FirebaseMessaging.getInstance().subscribeToTopic("alert_all_members") ;
        if ( packageId == 1 ) {
            FirebaseMessaging.getInstance().subscribeToTopic("alert_free");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("alert_premium");
        }
    }

    private boolean	hasSavedSession() {
        AppPreferences appPreferences = AppPreferences.getInstance() ;
        // Only checks that both values are non-null; whether they are valid is decided by the
        // server in requestUserDetails.
        return appPreferences.getUserId()!= null && appPreferences.getUserPassword() != null  ;
    }

    private void	createProgressDialog()	{
        // Themed with LightAlertDialog and made not cancelable, so back does not dismiss it while
        // a request runs.
        progressDialog = new ProgressDialog( new ContextThemeWrapper(this, R.style.LightAlertDialog));
        progressDialog.isIndeterminate();
        progressDialog.setCancelable(false);
    }

    private void	showInitializingDialog()	{
        // Title and message are reset each time because the login flow changes the message; show
        // is called only when the dialog is not already visible.
        progressDialog.setTitle("Initializing");
        progressDialog.setMessage("Initializing");
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void	showToast(String string)	{
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Info messages are also sent through ErrorReporter, not AppLogger.
     */
    private void logInfo(String msg) {
        ErrorReporter.report(msg);
    }

    private void logError(String msg, Throwable throwable ) {
        ErrorReporter.report(msg, throwable);
    }
}
