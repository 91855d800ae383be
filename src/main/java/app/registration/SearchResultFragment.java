/*
 * Shows a paged list of profiles for the list type given in the fragment arguments, with actions
 * on each item. onCreateView binds the views and buttons, reads the search parameter maps and
 * calls loadResults. loadResults either maps a server error to a message and one of three error
 * layouts, or builds a SearchResultAdapter over the parsed profiles. Scrolling near the end adds a
 * placeholder item, asks for the next page with the same parameter maps, and then replaces the
 * placeholder with the new profiles. The fragment and the adapter share one profile list object:
 * the adapter changes it in place, and onActivityResult replaces it with the list cached for the
 * profile viewer.
 */
package app.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.AppSettings;
import com.aldevex.app.ErrorReporter;
import com.aldevex.app.Expint;
import com.aldevex.app.MyApplication;
import com.aldevex.app.NetworkChecker;
import com.aldevex.app.Profile;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.ViewProfileActivity;
import com.aldevex.app.activities.PhotoCarousel;
import com.aldevex.app.activities.PremiumOptionInterActivity;
import com.aldevex.app.activities.ProfileViewer;
import com.aldevex.app.activities.SearchActivity;
import com.aldevex.app.restapis.ApiClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callbacks.ResponseCallback;
import ui.ProfileCard;
import dates.DateFormatter;
import network.ApiService;
import api.RequestParams;
import network.SearchRequests;
import storage.LocalDataStore;
import rx.android.schedulers.AndroidSchedulers;
import org.apache.commons.lang3.math.NumberUtils;

import rx.schedulers.Schedulers;

/**
 * Lists search results for the listType passed in the fragment arguments. It loads the first
 * result set on view creation and appends further pages as the list scrolls. When the server
 * reports errors, it shows an error frame whose message and button depend on listType.
 */
public class SearchResultFragment
extends Fragment {
    RecyclerView recyclerView;
    SearchResultAdapter adapter;
    ProgressBar progressBar;
    LinearLayoutManager layoutManager;
    /**
     * Set while a scroll-triggered page request is in flight. It blocks a second page request and
     * blocks opening the profile viewer, and it is cleared in every outcome of that request.
     */
    boolean loading = false;
    /**
     * The list object the adapter also holds, so adding the placeholder here or calling
     * adapter.addProfiles changes what both see. loadResults replaces it with a new list, and
     * onActivityResult replaces it with the viewer's cached list.
     */
    ArrayList<Profile> profiles;
    /**
     * Value sent as "page" on the next scroll-triggered request. It starts at 1, and loadResults
     * never resets it, so a reload keeps the count from earlier paging.
     */
    int page = 1;
    int listType;
    /**
     * Search parameters from the arguments. They are passed unchanged to every request and to the
     * viewer, and the paging code adds a "page" key, so a later loadResults also sends that key.
     */
    HashMap<String, String> singleParams;
    HashMap<String, List<String>> multipleParams;
    /**
     * Read with a default of 1000 and unboxed when the adapter is built. The adapter uses it only
     * to decide on the accept/reject row.
     */
    Integer subType;
    /**
     * Created in onCreateView on the main thread, so its posted runnables change editPrefText on
     * that thread.
     */
    Handler handler;
    LinearLayout searchNowFrame;
    Button searchNowButton;
    LinearLayout errorSpecificFrame;
    TextView errorSpecificText;
    Button searchErrorButton;
    Button editErrorButton;
    Button reloadErrorButton;
    Button retryButton;
    TextView editPrefText;
    /**
     * Maps a listType to the string resource shown in the error frame. Only the keys put in
     * onCreateView exist, and only the error branches for those same listTypes look them up.
     */
    Map<Integer, Integer> messageIds;

    /**
     * The map is created empty here and filled in onCreateView. A recreated view puts the same
     * keys again and overwrites them.
     */
    public SearchResultFragment() {
        this.messageIds = new HashMap<>();
    }

    /**
     * Builds a fresh ApiService from the ApiClient singleton on every call. The adapter's accept
     * and reject actions use it.
     */
    public static ApiService createApi() {
        return ApiClient.getInstance().create(ApiService.class);
    }

    /**
     * Shows the spinner and hides both the error frame and the search-now frame before the
     * request, so only the branch that runs in the callback decides what is visible afterwards.
     */
    private void loadResults() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorSpecificFrame.setVisibility(View.GONE);
        this.searchNowFrame.setVisibility(View.GONE);
        SearchResultFragment.requestSearch(this.listType, this.singleParams, this.multipleParams, new ResponseCallback<String>(){

            @Override
            public void call(String response) {
                SearchResultFragment.this.progressBar.setVisibility(View.GONE);
                // A response without an "errors" field gets "" and is treated as success. Any
                // non-empty value sends the flow into one of the branches below, which are checked
                // in order.
                String errors = ResponseParser.getStringOrDefault(response, "errors", "");
                AppLogger.info("demoapp:", String.format(" errors %s c %s l %s e %s", !errors.isEmpty(), SearchResultFragment.this.listType == 14, SearchResultFragment.this.listType == 13, SearchResultFragment.this.listType == 25, SearchResultFragment.this.listType == 15));
                // listTypes 13, 14, 15 and 25 get their own message with only the edit-preferences
                // button. For example, listType 13 with errors shows the location message and the
                // edit button.
                if (!errors.isEmpty() && (SearchResultFragment.this.listType == 14 || SearchResultFragment.this.listType == 13 || SearchResultFragment.this.listType == 25 || SearchResultFragment.this.listType == 15)) {
                    String message = SearchResultFragment.this.getString(SearchResultFragment.this.messageIds.get(SearchResultFragment.this.listType).intValue());
                    SearchResultFragment.this.errorSpecificText.setText(message);
                    SearchResultFragment.this.showEditError();
                    return;
                }
                // listTypes 12, 2 and 4 get their own message but the search button instead.
                if (!errors.isEmpty() && (SearchResultFragment.this.listType == 12 || SearchResultFragment.this.listType == 2 || SearchResultFragment.this.listType == 4)) {
                    String message = SearchResultFragment.this.getString(SearchResultFragment.this.messageIds.get(SearchResultFragment.this.listType).intValue());
                    SearchResultFragment.this.errorSpecificText.setText(message);
                    SearchResultFragment.this.showSearchError();
                    return;
                }
                // Only listType 11 gets the reload button, which runs loadResults again with the
                // same parameters.
                if (!errors.isEmpty() && SearchResultFragment.this.listType == 11) {
                    String message = SearchResultFragment.this.getString(SearchResultFragment.this.messageIds.get(SearchResultFragment.this.listType).intValue());
                    SearchResultFragment.this.errorSpecificText.setText(message);
                    SearchResultFragment.this.showReloadError();
                    return;
                }
                // listType 3 depends on the user's package. NumberUtils.toInt returns the default
                // 1 for a null or non-numeric value, so "abc" is treated like package 1 and leaves
                // for the premium screen. A value such as "2" shows the viewed-contacts message
                // and the search button.
                if (!errors.isEmpty() && SearchResultFragment.this.listType == 3) {
                    String userPackageId = SearchFragment.getUserDataField(SearchResultFragment.this.getActivity(), "user_package_id");
                    if (NumberUtils.toInt(userPackageId, 1) == 1) {
                        try {
                            SearchResultFragment.this.getActivity().finish();
                        }
                        catch (Exception e) {
                            ErrorReporter.report("Failed to finish Search and start premium");
                        }
                        NetworkChecker.openActivity(SearchResultFragment.this.getActivity(), PremiumOptionInterActivity.class);
                        return;
                    }
                    String message = SearchResultFragment.this.getString(SearchResultFragment.this.messageIds.get(SearchResultFragment.this.listType).intValue());
                    SearchResultFragment.this.errorSpecificText.setText(message);
                    SearchResultFragment.this.showSearchError();
                    return;
                }
                // Errors for any listType not matched above use the generic message and the search
                // button.
                if (!errors.isEmpty()) {
                    String message = SearchResultFragment.this.getString(R.string.search_fragment_generic_msg);
                    SearchResultFragment.this.errorSpecificText.setText(message);
                    SearchResultFragment.this.showSearchError();
                    return;
                }
                // A response without errors but with no profiles shows the search-now frame rather
                // than an error frame.
                ArrayList<Profile> parsedProfiles = SearchFragment.parseProfiles(response);
                AppLogger.info("SearchResult: ", "call: profileAppend:" + parsedProfiles);
                if (parsedProfiles == null || parsedProfiles.size() == 0) {
                    SearchResultFragment.this.showNoResults();
                    return;
                }
                // A fresh list on each successful load, so a reload drops any pages appended
                // earlier. The new adapter marks these items type 1 and formats their heights in
                // this same list object.
                SearchResultFragment.this.profiles = new ArrayList<>();
                ArrayList<Profile> lightProfiles = Profile.getLiteProfileList(parsedProfiles);
                SearchResultFragment.this.profiles.addAll(lightProfiles);
                AppLogger.info("TransactionTooLargeException", " lite item[0] " + new Gson().toJson(lightProfiles.get(0)));
                SearchResultFragment.this.adapter = new SearchResultAdapter(SearchResultFragment.this.getActivity(), SearchResultFragment.this.profiles, new SearchResultAdapter.ItemClickListener(){

                    // Item clicks from the adapter reach the fragment only through this listener,
                    // which forwards them to onProfileClick.
                    @Override
                    public void onClick(View view) {
                        SearchResultFragment.this.onProfileClick(view);
                    }
                }, SearchResultFragment.this.listType, SearchResultFragment.this.subType);
                // An error frame shown by an earlier load (before a reload) hid the list.
                SearchResultFragment.this.recyclerView.setVisibility(View.VISIBLE);
                SearchResultFragment.this.recyclerView.setAdapter(SearchResultFragment.this.adapter);
            }
        }, new ResponseCallback<Throwable>(){

            @Override
            public void call(Throwable t) {
                // A failed request, as opposed to an error reply from the server, falls back to
                // the search-now frame.
                SearchResultFragment.this.progressBar.setVisibility(View.GONE);
                AppLogger.error("SearchResult: ", "call: ", t);
                SearchResultFragment.this.showNoResults();
            }
        });
    }

    /**
     * Static pass-through to SearchRequests.search, shared by the first load and by the paging
     * requests. The two callbacks receive the raw response string or the failure.
     */
    public static void requestSearch(int listType, HashMap<String, String> params, HashMap<String, List<String>> multipleParams, ResponseCallback<String> responseCallback, ResponseCallback<Throwable> errorCallback) {
        SearchRequests.search(listType, params, multipleParams, responseCallback, errorCallback);
    }

    /**
     * Opens the profile viewer at the clicked item. Only the frame, the image and the
     * send-interest views lead here, and each carries its list position as an Integer tag set
     * during binding.
     */
    private void onProfileClick(View view) {
        if (view.getId() == R.id.linearLayoutFrame || view.getId() == R.id.imageViewProfileImage || view.getId() == R.id.linearLayoutSendInterest) {
            // While a page is loading, the list ends in a placeholder, so the click is dropped
            // instead of passing a list with that placeholder to the viewer.
            if (this.loading) {
                AppLogger.debug("demoapp:", "Click while loading");
                return;
            }
            int position = (Integer)view.getTag();
            Intent intent = new Intent(this.getActivity(), ProfileViewer.class);
            // The profile list travels through MyApplication.cacheProfiles, not the intent.
            // onActivityResult reads it back with getCachedProfiles, and the intent carries only
            // the position, the parameter maps and the list type.
            MyApplication.cacheProfiles(this.adapter.getProfiles());
            intent.putExtra("position", position);
            intent.putExtra("paramListSingle", this.singleParams);
            intent.putExtra("paramListMultiple", this.multipleParams);
            intent.putExtra("showSingleProfile", false);
            intent.putExtra("listType", this.listType);
            AppLogger.info("TransactionTooLargeException", "items " + this.adapter.getProfiles());
            AppLogger.info("TransactionTooLargeException", "item[0] " + new Gson().toJson(this.adapter.getProfiles().get(0)));
            // Started from the hosting activity with request code 1. The viewer's result intent is
            // read by onActivityResult below.
            this.getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Each of the three error layouts hides the list and the search-now frame, shows the error
     * frame and leaves exactly one of the edit, search and reload buttons visible.
     */
    private void showEditError() {
        this.recyclerView.setVisibility(View.GONE);
        this.errorSpecificFrame.setVisibility(View.VISIBLE);
        this.searchNowFrame.setVisibility(View.GONE);
        this.editErrorButton.setVisibility(View.VISIBLE);
        this.searchErrorButton.setVisibility(View.GONE);
        this.reloadErrorButton.setVisibility(View.GONE);
    }

    private void showReloadError() {
        this.recyclerView.setVisibility(View.GONE);
        this.errorSpecificFrame.setVisibility(View.VISIBLE);
        this.searchNowFrame.setVisibility(View.GONE);
        this.editErrorButton.setVisibility(View.GONE);
        this.searchErrorButton.setVisibility(View.GONE);
        this.reloadErrorButton.setVisibility(View.VISIBLE);
    }

    private void showSearchError() {
        this.recyclerView.setVisibility(View.GONE);
        this.errorSpecificFrame.setVisibility(View.VISIBLE);
        this.searchNowFrame.setVisibility(View.GONE);
        this.editErrorButton.setVisibility(View.GONE);
        this.searchErrorButton.setVisibility(View.VISIBLE);
        this.reloadErrorButton.setVisibility(View.GONE);
    }

    /**
     * The empty state: hides the list and the error frame and shows the frame whose button opens a
     * new search.
     */
    private void showNoResults() {
        this.recyclerView.setVisibility(View.GONE);
        this.errorSpecificFrame.setVisibility(View.GONE);
        this.searchNowFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, for example when the viewer closes without setting one, leaves the list
        // as it was. A result without "position" scrolls to item 0.
        if (data != null) {
            int selectedPosition = data.getIntExtra("position", 0);
            ArrayList<Profile> profiles = MyApplication.getCachedProfiles();
            // setProfiles swaps in the cached list, marks every item type 1 again and reformats
            // heights before notifying. The fragment pages on in that same list.
            this.adapter.setProfiles(profiles);
            this.profiles = profiles;
            this.adapter.notifyDataSetChanged();
            this.recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Handler is bound to the main thread's looper because onCreateView runs there.
        this.handler = new Handler();
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);
        // These keys must cover every listType that the error branches in loadResults look up. For
        // example, listType 3 needs the viewed-contacts entry for its non-premium path.
        this.messageIds.put(25, R.string.search_fragment_suggestion_msg);
        this.messageIds.put(11, R.string.search_fragment_online_msg);
        this.messageIds.put(12, R.string.search_fragment_featured_msg);
        this.messageIds.put(14, R.string.search_fragment_career_msg);
        this.messageIds.put(13, R.string.search_fragment_location_msg);
        this.messageIds.put(15, R.string.search_fragment_education_msg);
        this.messageIds.put(2, R.string.search_fragment_recent_visitors_msg);
        this.messageIds.put(3, R.string.search_fragment_viewed_contacts_msg);
        this.messageIds.put(4, R.string.search_fragment_contact_viewers_msg);
        this.recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        this.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        this.searchNowFrame = (LinearLayout)view.findViewById(R.id.linearLayoutSearchNowFrame);
        this.errorSpecificFrame = (LinearLayout)view.findViewById(R.id.linearLayoutSearchErrorSpecific);
        this.errorSpecificText = (TextView)view.findViewById(R.id.textViewSearchErrorSpecific);
        this.searchErrorButton = (Button)view.findViewById(R.id.buttonSearchErrorSpecific);
        this.editErrorButton = (Button)view.findViewById(R.id.buttonEditErrorSpecific);
        this.reloadErrorButton = (Button)view.findViewById(R.id.buttonReloadErrorSpecific);
        this.searchNowButton = (Button)view.findViewById(R.id.buttonSearchNow);
        this.retryButton = (Button)view.findViewById(R.id.buttonRetry);
        this.editPrefText = (TextView)view.findViewById(R.id.textViewEditPref);
        // The search-now button opens SearchActivity with listType 16. The search-error button
        // below uses listType 0.
        this.searchNowButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchResultFragment.this.getActivity(), SearchActivity.class);
                intent.putExtra("listType", 16);
                SearchResultFragment.this.startActivity(intent);
            }
        });
        this.editErrorButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Finishes the current activity and then opens tab 3 of the profile screen.
                // editPrefText below opens the same tab without finishing.
                SearchResultFragment.this.getActivity().finish();
                ViewProfileActivity.Navigator.openTab(SearchResultFragment.this.getActivity(), 3);
            }
        });
        this.searchErrorButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchResultFragment.this.getActivity(), SearchActivity.class);
                intent.putExtra("listType", 0);
                SearchResultFragment.this.startActivity(intent);
            }
        });
        this.reloadErrorButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SearchResultFragment.this.loadResults();
            }
        });
        this.editPrefText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                ViewProfileActivity.Navigator.openTab(SearchResultFragment.this.getActivity(), 3);
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SearchResultFragment.this.loadResults();
            }
        });
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The arguments must be set, because the bundle is used without a check. A missing
        // listType reads as 0 and a missing listSubType as 1000.
        Bundle bundle = this.getArguments();
        this.singleParams = (HashMap)bundle.getSerializable("paramListSingle");
        this.multipleParams = (HashMap)bundle.getSerializable("paramListMultiple");
        this.listType = bundle.getInt("listType", 0);
        this.subType = bundle.getInt("listSubType", 1000);
        // The first load starts before the scroll listener is attached and before the view is
        // returned.
        this.loadResults();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Half a second after scrolling stops, the edit-preferences text appears for the
                // listTypes named below. Any other scroll state posts a hide with no delay.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppLogger.info("demoapp:", "Scroll stopped");
                    SearchResultFragment.this.handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            // Listed types: 1 to 6 and 11 to 15. Others, such as 25, never show
                            // the text.
                            if (SearchResultFragment.this.listType == 1 || SearchResultFragment.this.listType == 2 || SearchResultFragment.this.listType == 3 || SearchResultFragment.this.listType == 4 || SearchResultFragment.this.listType == 5 || SearchResultFragment.this.listType == 6 || SearchResultFragment.this.listType == 11 || SearchResultFragment.this.listType == 12 || SearchResultFragment.this.listType == 14 || SearchResultFragment.this.listType == 13 || SearchResultFragment.this.listType == 15) {
                                SearchResultFragment.this.editPrefText.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500L);
                } else {
                    SearchResultFragment.this.handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            SearchResultFragment.this.editPrefText.setVisibility(View.GONE);
                        }
                    }, 0L);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = SearchResultFragment.this.layoutManager.getItemCount();
                int lastVisibleItemPosition = SearchResultFragment.this.layoutManager.findLastVisibleItemPosition();
                // Triggers when five or fewer items lie past the last visible one. For example,
                // with 20 items, last visible position 15 gives 20 <= 20 and loads, while position
                // 14 gives 20 <= 19 and does not.
                if (!SearchResultFragment.this.loading && totalItemCount <= 5 + lastVisibleItemPosition) {
                    SearchResultFragment.this.loading = true;
                    // The page sent is the current value of page, which only advances when a
                    // request returns profiles. For example, with page 3, a request for page 3
                    // that returns 20 profiles moves page to 4. A request that returns none, null
                    // or an error leaves it at 3, so the next trigger asks for page 3 again.
                    // This writes into the same singleParams map that came from the arguments. The
                    // map is also the one handed to ProfileViewer as paramListSingle, so it
                    // carries the last page number requested.
                    SearchResultFragment.this.singleParams.put("page", String.valueOf(SearchResultFragment.this.page));
                    // A placeholder with type 2, which getItemViewType turns into the load-more
                    // row. Later code removes it by index, so nothing else may append to profiles
                    // while loading is true.
                    Profile loadMoreModel = new Profile("");
                    loadMoreModel.type = 2;
                    // The adapter holds this same list object (the one loadResults built, or the
                    // viewer's), so adding the placeholder here shows it without another call.
                    SearchResultFragment.this.profiles.add(loadMoreModel);
                    SearchResultFragment.this.adapter.notifyDataSetChanged();
                    SearchResultFragment.requestSearch(SearchResultFragment.this.listType, SearchResultFragment.this.singleParams, SearchResultFragment.this.multipleParams, new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            ArrayList<Profile> appendProfiles = Profile.getLiteProfileList(SearchFragment.parseProfiles(response));
                            if (appendProfiles == null) {
                                // A null parse result removes the placeholder and shows the raw
                                // response text as a toast, and page stays where it was.
                                SearchResultFragment.this.profiles.remove(SearchResultFragment.this.profiles.size() - 1);
                                SearchResultFragment.this.adapter.notifyDataSetChanged();
                                SearchResultFragment.this.loading = false;
                                ToastHelper.show(SearchResultFragment.this.getContext(), response);
                                return;
                            }
                            if (appendProfiles.size() > 0) {
                                ++SearchResultFragment.this.page;
                            }
                            // Removes the placeholder as the last element before the new items are
                            // appended behind the real profiles.
                            SearchResultFragment.this.profiles.remove(SearchResultFragment.this.profiles.size() - 1);
                            AppLogger.info("SearchResult: ", "call: underlying object:" + SearchResultFragment.this.profiles.hashCode());
                            // addProfiles marks the new items type 1, formats their heights and
                            // appends them to the adapter's list, which is the same object as
                            // profiles.
                            SearchResultFragment.this.adapter.addProfiles(appendProfiles);
                            SearchResultFragment.this.adapter.notifyDataSetChanged();
                            SearchResultFragment.this.loading = false;
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            // A failed request undoes only the placeholder and the loading flag,
                            // so the same page is asked for on the next trigger.
                            SearchResultFragment.this.profiles.remove(SearchResultFragment.this.profiles.size() - 1);
                            SearchResultFragment.this.adapter.notifyDataSetChanged();
                            SearchResultFragment.this.loading = false;
                        }
                    });
                }
            }
        });
        return view;
    }

    /**
     * Binds profile items (type 1) and the load-more placeholder (type 2) from one shared list.
     * The actions on each item read the item's position or Profile from the clicked view's tag.
     */
    public static class SearchResultAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Set in the constructor or by setProfiles. addProfiles and the action callbacks change it
         * in place.
         */
        ArrayList<Profile> profiles;
        /**
         * Starts as the context passed to the constructor and is replaced by the parent's context
         * in each onCreateViewHolder call. The progress dialog keeps the first one.
         */
        Context context;
        ItemClickListener listener;
        int listType;
        int subType;
        /**
         * Parses expint.date as year-month-day then hour-minute-second, with the hour in 1 to 24
         * as kk.
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        DateFormatter dateFormatter;
        /**
         * One non-cancelable dialog for all item actions. Each response callback, whether it
         * succeeds or fails, dismisses it.
         */
        ProgressDialog progressDialog;
        /**
         * Each listener is created once and shared by every row. It finds its item through the
         * clicked view's tag.
         */
        View.OnClickListener shortlistClick;
        View.OnClickListener photoClick;
        View.OnClickListener profileClick;
        View.OnClickListener acceptClick;
        View.OnClickListener rejectClick;

        /**
         * Marks every incoming profile type 1 and formats heights before storing the list.
         * initProgress must come after context is assigned, because it builds the dialog from
         * this.context.
         */
        public SearchResultAdapter(Context context, ArrayList<Profile> profiles, ItemClickListener listener, int listType, int subType) {
            this.shortlistClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The tag is the Integer position that bindShortlist sets.
                    int position = (Integer)view.getTag();
                    Profile profile = SearchResultAdapter.this.profiles.get(position);
                    // A shortlist value of "1" means shortlisted. The request sends the opposite
                    // state, so one tap adds and the next removes.
                    boolean isShortListed = Profile.equalsToCheckValue(profile.shortlist, "1");
                    int messageId = isShortListed ? R.string.search_result_list_item_progress_msg_removing_from_shortlist : R.string.search_result_list_item_progress_msg_shortlisting;
                    SearchResultAdapter.this.progressDialog.setMessage(String.format(SearchResultAdapter.this.context.getString(messageId), profile.user_name));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchFragment.getRestApi().shortlist(AppPreferences.getInstance().getFolderName(), SearchFragment.getUserId(SearchResultAdapter.this.context), SearchFragment.getUserPassword(SearchResultAdapter.this.context), profile.user_id, !isShortListed).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            AppLogger.info("demoapp:", "SearchResult:  result:" + response);
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                // Flips the local flag only when the server returns status 1, then
                                // drops LocalDataStore's copy of that profile so a fresh one is
                                // read elsewhere.
                                profile.shortlist = Profile.equalsToCheckValue(profile.shortlist, "1") ? "0" : "1";
                                SearchResultAdapter.this.profiles.set(position, profile);
                                LocalDataStore.getInstance(view.getContext()).invalidateProfile(profile.user_id);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                ToastHelper.show(SearchResultAdapter.this.context, ResponseParser.getString(response, "errors"));
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            // On a failed request, the dialog is dismissed and the toast names the
                            // profile's user.
                            SearchResultAdapter.this.progressDialog.dismiss();
                            String message = String.format(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_shortlisting_failed), profile.user_name);
                            ToastHelper.show(SearchResultAdapter.this.context, message);
                        }
                    });
                }
            };
            // Not attached to any view.
            new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    Profile profile = SearchResultAdapter.this.profiles.get(position);
                    SearchResultAdapter.this.progressDialog.setMessage(String.format(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_progress_msg_sending_interest), profile.user_name));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchFragment.getRestApi().sendInterest(AppPreferences.getInstance().getFolderName(), SearchFragment.getUserId(SearchResultAdapter.this.context), SearchFragment.getUserPassword(SearchResultAdapter.this.context), profile.user_id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                Expint newExp = new Expint();
                                newExp.status = 1;
                                newExp.text = "Interest Sent";
                                profile.expint = newExp;
                                SearchResultAdapter.this.profiles.set(position, profile);
                                LocalDataStore.getInstance(view.getContext()).invalidateProfile(profile.user_id);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                ToastHelper.show(SearchResultAdapter.this.context, ResponseParser.getString(response, "errors"));
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            String message = String.format(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_sending_interest_failed), profile.user_name);
                            ToastHelper.show(SearchResultAdapter.this.context, message);
                            SearchResultAdapter.this.progressDialog.dismiss();
                        }
                    });
                }
            };
            // Not attached to any view.
            new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    SearchResultAdapter.this.showActionDialog(position);
                }
            };
            this.photoClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // Expects the tag to hold the Profile itself, not a position.
                    // bindProfileImageClick sets no position tag in the branch that installs this
                    // listener.
                    Profile profile = (Profile)view.getTag();
                    Intent intent = new Intent(SearchResultAdapter.this.context, PhotoCarousel.class);
                    intent.putExtra("to_user_id", profile.user_id);
                    intent.putExtra("profile", profile);
                    SearchResultAdapter.this.context.startActivity(intent);
                }
            };
            this.profileClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // Hands frame, image and send-interest clicks to the fragment's
                    // ItemClickListener, which opens the profile viewer.
                    SearchResultAdapter.this.listener.onClick(view);
                }
            };
            this.acceptClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    Profile profile = SearchResultAdapter.this.profiles.get(position);
                    // Base request parameters, plus the target user and "s" set to "a".
                    // rejectClick sends the same request with "dec".
                    HashMap<String, String> params = RequestParams.build(SearchResultAdapter.this.context);
                    params.put("to_user_id", profile.user_id);
                    params.put("s", "a");
                    SearchResultAdapter.this.progressDialog.setMessage(String.format(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_progress_accepting_password_rqst), profile.user_name));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchResultFragment.createApi().respondPassword(AppPreferences.getInstance().getFolderName(), params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                // Setting passwordResponded makes renderAcceptReject hide the
                                // accept/reject row on the rebind that follows.
                                profile.passwordResponded = true;
                                SearchResultAdapter.this.profiles.set(position, profile);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                SearchResultAdapter.this.progressDialog.dismiss();
                                ToastHelper.show(SearchResultAdapter.this.context, R.string.dummy_error_try_again);
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            ToastHelper.show(SearchResultAdapter.this.context, R.string.dummy_error_try_again);
                        }
                    });
                }
            };
            this.rejectClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    Profile profile = SearchResultAdapter.this.profiles.get(position);
                    HashMap<String, String> params = RequestParams.build(SearchResultAdapter.this.context);
                    params.put("to_user_id", profile.user_id);
                    params.put("s", "dec");
                    SearchResultAdapter.this.progressDialog.setMessage(String.format(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_progress_rejecting_password_rqst), profile.user_name));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchResultFragment.createApi().respondPassword(AppPreferences.getInstance().getFolderName(), params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                profile.passwordResponded = true;
                                SearchResultAdapter.this.profiles.set(position, profile);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                SearchResultAdapter.this.progressDialog.dismiss();
                                ToastHelper.show(SearchResultAdapter.this.context, R.string.dummy_error_try_again);
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            ToastHelper.show(SearchResultAdapter.this.context, R.string.dummy_error_try_again);
                        }
                    });
                }
            };
            this.dateFormatter = new DateFormatter();
            this.markType(profiles);
            Profile.formatHeight(context, profiles);
            this.profiles = profiles;
            this.context = context;
            this.listener = listener;
            this.listType = listType;
            this.subType = subType;
            this.initProgress();
        }

        /**
         * Hides the view for an empty list. Otherwise it shows the items joined with commas, which
         * also replaces any text left from a recycled row.
         */
        private void setListText(List<String> list, TextView view) {
            if (list.isEmpty()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(this.joinWithCommas(list));
            }
        }

        private void bindProfileImageClick(Profile profile, ImageView view, int position) {
            // Checked in order: no photo, photo verification status "n", or photo status "1" each
            // route the click to the profile viewer with the position as tag. Only a photo that
            // passes all three opens the carousel.
            if (!NetworkChecker.hasValue(profile.user_photograph1)) {
                view.setOnClickListener(this.profileClick);
                view.setTag(position);
            } else if (profile.user_photo_verifi_status.equals("n")) {
                view.setOnClickListener(this.profileClick);
                view.setTag(position);
            } else if (profile.user_photo_status.equals("1")) {
                view.setOnClickListener(this.profileClick);
                view.setTag(position);
            } else {
                view.setOnClickListener(this.photoClick);
            }
        }

        private void bindShortlist(Profile profile, ProfileViewHolder holder, int position) {
            // Tags the shortlist frame with the position that shortlistClick reads.
            holder.linearLayoutShortList.setTag(position);
            holder.linearLayoutShortList.setOnClickListener(this.shortlistClick);
        }

        /**
         * Appends a comma after each item and cuts off the last character. For example, ["A","B"]
         * gives "A,B," and then "A,B". An empty list would make substring(0, -1) throw, so
         * setListText calls this only for a non-empty list.
         */
        private String joinWithCommas(List<String> list) {
            StringBuilder builder = new StringBuilder();
            for (String item : list) {
                builder.append(item + ",");
            }
            String joined = builder.toString();
            return joined.substring(0, joined.length() - 1);
        }

        private void renderAcceptReject(int listType, int subType, ProfileViewHolder holder, Profile profile) {
            // The row shows only for listType 10 with subType 0 when the user has not yet
            // responded. acceptClick and rejectClick set that flag.
            if (listType == 10 && subType == 0 && !profile.passwordResponded) {
                holder.linearLayoutAcceptReject.setVisibility(View.VISIBLE);
            } else {
                holder.linearLayoutAcceptReject.setVisibility(View.GONE);
            }
        }

        private void renderRequestSentDate(int listType, int subType, ProfileViewHolder holder, Profile profile) {
            Expint expint = profile.expint;
            // Hidden first, so a recycled row never keeps an earlier item's date when this profile
            // has no expint or no date.
            holder.linearLayoutExpIntDate.setVisibility(View.GONE);
            if (expint != null) {
                String date = expint.date;
                if (date != null) {
                    // The sent date shows only for listTypes 7 and 8. The date must match
                    // dateFormat. If parsing fails, the error is logged and the date row stays
                    // hidden.
                    if (listType != 8 && listType != 7) {
                        holder.linearLayoutExpIntDate.setVisibility(View.GONE);
                    } else {
                        try {
                            Date parsed = this.dateFormat.parse(date);
                            holder.textViewExpIntDate.setText(this.dateFormatter.format(parsed));
                            holder.linearLayoutExpIntDate.setVisibility(View.VISIBLE);
                        }
                        catch (ParseException e) {
                            AppLogger.error("demoapp:", "renderRequestSentDate", e);
                        }
                    }
                }
            }
        }

        private void renderResidentialStatus(Profile profile, TextView view) {
            if (NetworkChecker.hasValue(profile.user_residential_status)) {
                view.setText(profile.user_residential_status);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        private void renderCaste(Profile profile, TextView view) {
            // When community details are off, the caste line is hidden. When they are on, the
            // caste name is written but visibility is not changed here.
            Boolean showCommunityDetails = AppSettings.showCommunityDetails;
            if (!showCommunityDetails) {
                view.setVisibility(View.GONE);
                return;
            }
            if (showCommunityDetails) {
                view.setText(profile.caste_name);
            }
        }

        private void renderPermanentLocation(Profile profile, TextView view) {
            ArrayList<String> list = new ArrayList<>();
            // A permanent location other than "India" is shown with a "Current Location: " prefix.
            // Otherwise, or when it is empty, setListText hides the line.
            if (NetworkChecker.hasValueOtherThan(profile.user_permanent_location, "India")) {
                list.add("Current Location: " + profile.user_permanent_location);
            }
            this.setListText(list, view);
        }

        private void renderEducation(Profile profile, TextView view) {
            // Prefers the detailed education, then the short one, and otherwise clears the text,
            // so a recycled row does not show the previous item's value.
            if (NetworkChecker.hasValue(profile.user_education_in_detail)) {
                view.setText(profile.user_education_in_detail);
            } else if (NetworkChecker.hasValue(profile.user_education)) {
                view.setText(profile.user_education);
            } else {
                view.setText("");
            }
        }

        private void renderMaritalStatus(Profile profile, TextView view) {
            if (!AppSettings.showCommunityDetails) {
                view.setVisibility(View.GONE);
                return;
            }
            String maritalStatus = profile.user_marital_status;
            // Shown only for a non-empty status other than "Unmarried". Null or empty hides the
            // line, like "Unmarried" does.
            if (maritalStatus != null && !maritalStatus.isEmpty() && !profile.user_marital_status.equals("Unmarried")) {
                view.setVisibility(View.VISIBLE);
                view.setText(profile.user_marital_status);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        private void renderNativeLocation(Profile profile, TextView view) {
            ArrayList<String> list = new ArrayList<>();
            // City, district and state, in that order, for those that have values. For example,
            // city "X" and state "Y" give "X,Y", with no space.
            if (NetworkChecker.hasValue(profile.user_native_city)) {
                list.add(profile.user_native_city);
            }
            if (NetworkChecker.hasValue(profile.user_native_district)) {
                list.add(profile.user_native_district);
            }
            if (NetworkChecker.hasValue(profile.user_native_state)) {
                list.add(profile.user_native_state);
            }
            this.setListText(list, view);
        }

        private void renderWorkingDetails(Profile profile, TextView view) {
            ArrayList<String> list = new ArrayList<>();
            // Employer, employment type unless it is "Non Working", and working country unless it
            // is "India", joined in that order.
            if (NetworkChecker.hasValue(profile.user_employer)) {
                list.add(profile.user_employer);
            }
            if (NetworkChecker.hasValueOtherThan(profile.user_employed_in, "Non Working")) {
                list.add(profile.user_employed_in);
            }
            if (NetworkChecker.hasValueOtherThan(profile.user_working_country, "India")) {
                list.add(profile.user_working_country);
            }
            this.setListText(list, view);
        }

        private void bindExpInterestCallbacks(ProfileCard profileCard, int position) {
            // The card's accept and decline results replace the item at the position captured at
            // bind time, drop LocalDataStore's copy and rebind.
            profileCard.setOnAcceptedListener(new ResponseCallback<Profile>(){

                @Override
                public void call(Profile profile) {
                    SearchResultAdapter.this.profiles.set(position, profile);
                    LocalDataStore.getInstance(SearchResultAdapter.this.context).invalidateProfile(profile.user_id);
                    SearchResultAdapter.this.notifyDataSetChanged();
                }
            });
            profileCard.setOnDeclinedListener(new ResponseCallback<Profile>(){

                @Override
                public void call(Profile profile) {
                    SearchResultAdapter.this.profiles.set(position, profile);
                    LocalDataStore.getInstance(SearchResultAdapter.this.context).invalidateProfile(profile.user_id);
                    SearchResultAdapter.this.notifyDataSetChanged();
                }
            });
        }

        private void bindAcceptRejectButtons(ProfileViewHolder holder, int position) {
            // Both texts carry the position that acceptClick and rejectClick read back from the
            // tag.
            holder.textViewAccept.setTag(position);
            holder.textViewAccept.setOnClickListener(this.acceptClick);
            holder.textViewReject.setTag(position);
            holder.textViewReject.setOnClickListener(this.rejectClick);
        }

        private void bindSendInterest(Profile profile, ProfileViewHolder holder, int position) {
            // The send-interest area opens the profile viewer through profileClick. The fragment
            // accepts this view's ID in onProfileClick.
            holder.linearLayoutSendInterest.setOnClickListener(this.profileClick);
            holder.linearLayoutSendInterest.setTag(position);
        }

        public ArrayList<Profile> getProfiles() {
            // Returns the live list, not a copy. The fragment caches it for the profile viewer.
            return this.profiles;
        }

        /**
         * Replaces the whole list, marking items type 1 and formatting heights first. After this
         * call the adapter no longer shares the list object the fragment created; the fragment
         * takes the new one.
         */
        public void setProfiles(ArrayList<Profile> profiles) {
            this.markType(profiles);
            Profile.formatHeight(this.context, profiles);
            this.profiles = profiles;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.profiles.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 selects the profile row and any other value the load-more row. markType sets
            // 1, and the fragment's placeholder sets 2.
            return this.profiles.get(position).type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Profile profile = this.profiles.get(position);
            AppLogger.info("demoapp:", "SearchResult:  rendering profile:" + profile);
            switch (profile.type) {
                case 1: {
                    ProfileViewHolder profileHolder = (ProfileViewHolder)holder;
                    // The ID text is written only when the profile has a user_id.
                    if (this.profiles.get(position).user_id != null) {
                        profileHolder.textViewUserId.setText(profile.user_id);
                    }
                    profileHolder.textViewUserName.setText(profile.user_name);
                    // Age, then " Yrs ", then the height as left by Profile.formatHeight. For
                    // example, age 28 gives "28 Yrs " followed by that height.
                    profileHolder.textViewUserAgeNWeight.setText(profile.user_age + " Yrs " + profile.user_height);
                    this.renderEducation(profile, profileHolder.textViewUserEducation);
                    this.renderMaritalStatus(profile, profileHolder.textViewUserMaritalStatus);
                    this.renderCaste(profile, profileHolder.textViewUserCaste);
                    this.renderWorkingDetails(profile, profileHolder.textViewUserWorkingDetails);
                    this.renderNativeLocation(profile, profileHolder.textViewUserNativeLocationDetails);
                    this.renderPermanentLocation(profile, profileHolder.textViewUserPermanentLocation);
                    this.renderResidentialStatus(profile, profileHolder.textViewUserResidentialStatus);
                    Profile.renderProfileImage(this.context, profile, profileHolder.imageViewProfileImage);
                    this.bindProfileImageClick(profile, profileHolder.imageViewProfileImage, position);
                    Profile.renderShortList(this.context, profile, profileHolder);
                    this.bindShortlist(profile, profileHolder, position);
                    Profile.renderExpInterest(profile, profileHolder);
                    this.bindSendInterest(profile, profileHolder, position);
                    this.renderAcceptReject(this.listType, this.subType, profileHolder, profile);
                    this.renderRequestSentDate(this.listType, this.subType, profileHolder, profile);
                    this.bindAcceptRejectButtons(profileHolder, position);
                    profileHolder.linearLayoutFrame.setOnClickListener(this.profileClick);
                    profileHolder.linearLayoutFrame.setTag(position);
                    // The first bind of a holder builds a ProfileCard, keeps it in the frame's tag
                    // and adds its view. Later binds of the same recycled holder rebind that card
                    // and re-point its callbacks to the new position.
                    if (profileHolder.linearLayoutExpIntRespondFrame.getChildCount() == 0) {
                        ProfileCard profileCard = new ProfileCard(this.context, profile);
                        profileCard.bind(profile);
                        this.bindExpInterestCallbacks(profileCard, position);
                        profileHolder.linearLayoutExpIntRespondFrame.setTag(profileCard);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        profileHolder.linearLayoutExpIntRespondFrame.addView(profileCard.getView(), layoutParams);
                        break;
                    }
                    ProfileCard profileCard = (ProfileCard)profileHolder.linearLayoutExpIntRespondFrame.getTag();
                    profileCard.bind(profile);
                    this.bindExpInterestCallbacks(profileCard, position);
                    break;
                }
                // The placeholder row has nothing to bind.
                case 2: {
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Replaces the adapter's context with the parent's, which later toasts, dialogs and
            // card creation use.
            this.context = parent.getContext();
            // viewType 1 inflates a profile row. Any other value inflates the load-more row.
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
                return new ProfileViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item_load_more, parent, false);
            return new LoadMoreViewHolder(v);
        }

        /**
         * Appends in place to the shared list after marking the new items type 1 and formatting
         * their heights, so the fragment's reference sees them too.
         */
        public void addProfiles(ArrayList<Profile> profiles) {
            this.markType(profiles);
            Profile.formatHeight(this.context, profiles);
            SearchFragment.logProfileIds(profiles);
            AppLogger.info("SearchResult: ", "call: (adapter) underlying object:" + this.profiles.hashCode());
            this.profiles.addAll(profiles);
            this.notifyDataSetChanged();
        }

        private void initProgress() {
            this.progressDialog = new ProgressDialog(this.context);
            // Not cancelable, so it stays until a response or failure callback dismisses it.
            this.progressDialog.setCancelable(false);
        }

        private void showActionDialog(int position) {
            Profile profile = this.profiles.get(position);
            new AlertDialog.Builder(this.context).setMessage("Choose your action").setPositiveButton("Accept", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SearchResultAdapter.this.progressDialog.setMessage(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_progress_msg_accepting_interest));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchFragment.getRestApi().respondInterest(AppPreferences.getInstance().getFolderName(), SearchFragment.getUserId(SearchResultAdapter.this.context), SearchFragment.getUserPassword(SearchResultAdapter.this.context), profile.user_id, "accept").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                Expint newExp = new Expint();
                                newExp.status = 5;
                                newExp.text = "You Accepted";
                                profile.expint = newExp;
                                SearchResultAdapter.this.profiles.set(position, profile);
                                LocalDataStore.getInstance(SearchResultAdapter.this.context).invalidateProfile(profile.user_id);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                ToastHelper.show(SearchResultAdapter.this.context, R.string.search_result_list_item_accepting_interest_failed);
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            ToastHelper.show(SearchResultAdapter.this.context, R.string.search_result_list_item_accepting_interest_failed);
                        }
                    });
                }
            }).setNegativeButton("Reject", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SearchResultAdapter.this.progressDialog.setMessage(SearchResultAdapter.this.context.getString(R.string.search_result_list_item_progress_msg_rejecting_interest));
                    SearchResultAdapter.this.progressDialog.show();
                    SearchFragment.getRestApi().respondInterest(AppPreferences.getInstance().getFolderName(), SearchFragment.getUserId(SearchResultAdapter.this.context), SearchFragment.getUserPassword(SearchResultAdapter.this.context), profile.user_id, "reject").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>(){

                        @Override
                        public void call(String response) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            if (ResponseParser.getStatus(response) == 1) {
                                Expint newExp = new Expint();
                                newExp.status = 6;
                                newExp.text = "You Rejected";
                                profile.expint = newExp;
                                SearchResultAdapter.this.profiles.set(position, profile);
                                LocalDataStore.getInstance(SearchResultAdapter.this.context).invalidateProfile(profile.user_id);
                                SearchResultAdapter.this.notifyDataSetChanged();
                            } else {
                                ToastHelper.show(SearchResultAdapter.this.context, R.string.search_result_list_item_rejecting_interest_failed);
                            }
                        }
                    }, new ResponseCallback<Throwable>(){

                        @Override
                        public void call(Throwable error) {
                            SearchResultAdapter.this.progressDialog.dismiss();
                            ToastHelper.show(SearchResultAdapter.this.context, R.string.search_result_list_item_rejecting_interest_failed);
                        }
                    });
                }
            }).show();
        }

        private void markType(ArrayList<Profile> profiles) {
            // Sets type 1 on every profile passed in. Any placeholder type is lost, so this runs
            // only on lists of real profiles.
            for (Profile p : profiles) {
                p.type = 1;
            }
        }

        /**
         * Callback through which profile, image and send-interest clicks leave the adapter. The
         * fragment supplies it and routes it to onProfileClick.
         */
        interface ItemClickListener {
            void onClick(View view);
        }

        /**
         * Holder for the load-more placeholder row. It binds nothing.
         */
        public static class LoadMoreViewHolder
        extends RecyclerView.ViewHolder {
            public LoadMoreViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Looks up each view of a profile row once, so binding does not search the layout again.
         */
        public static class ProfileViewHolder
        extends RecyclerView.ViewHolder {
            public TextView textViewUserId;
            public TextView textViewUserName;
            public TextView textViewUserAgeNWeight;
            public TextView textViewUserMaritalStatus;
            public TextView textViewUserCaste;
            public TextView textViewUserEducation;
            public TextView textViewUserWorkingDetails;
            public TextView textViewUserNativeLocationDetails;
            public TextView textViewUserPermanentLocation;
            public TextView textViewUserResidentialStatus;
            public ImageView imageViewProfileImage;
            public ImageView imageViewShortList;
            public ImageView imageViewSendInterest;
            public TextView textViewShortList;
            public TextView textViewSendInterest;
            public LinearLayout linearLayoutSendInterest;
            public LinearLayout linearLayoutShortList;
            public LinearLayout linearLayoutConnect;
            public LinearLayout linearLayoutFrame;
            public LinearLayout linearLayoutExpIntRespondFrame;
            public LinearLayout linearLayoutAcceptReject;
            public TextView textViewAccept;
            public TextView textViewReject;
            public LinearLayout linearLayoutExpIntDate;
            public TextView textViewExpIntDate;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                this.textViewUserId = (TextView)itemView.findViewById(R.id.textViewUserId);
                this.textViewUserName = (TextView)itemView.findViewById(R.id.textViewUserName);
                this.textViewUserAgeNWeight = (TextView)itemView.findViewById(R.id.textViewUserAgeNWeight);
                this.textViewUserMaritalStatus = (TextView)itemView.findViewById(R.id.textViewUserMaritalStatus);
                this.textViewUserCaste = (TextView)itemView.findViewById(R.id.textViewUserCaste);
                this.textViewUserEducation = (TextView)itemView.findViewById(R.id.textViewUserEducation);
                this.textViewUserWorkingDetails = (TextView)itemView.findViewById(R.id.textViewUserWorkingDetails);
                this.textViewUserNativeLocationDetails = (TextView)itemView.findViewById(R.id.textViewUserNativeLocationDetails);
                this.textViewUserPermanentLocation = (TextView)itemView.findViewById(R.id.textViewUserPermanentLocation);
                this.textViewUserResidentialStatus = (TextView)itemView.findViewById(R.id.textViewUserResidentialStatus);
                this.imageViewProfileImage = (ImageView)itemView.findViewById(R.id.imageViewProfileImage);
                this.imageViewShortList = (ImageView)itemView.findViewById(R.id.imageViewShortList);
                ImageView imageViewConnect = (ImageView)itemView.findViewById(R.id.imageViewConnect);
                this.imageViewSendInterest = (ImageView)itemView.findViewById(R.id.imageViewSendInterest);
                this.textViewShortList = (TextView)itemView.findViewById(R.id.textViewShortList);
                TextView textViewConnect = (TextView)itemView.findViewById(R.id.textViewConnect);
                this.textViewSendInterest = (TextView)itemView.findViewById(R.id.textViewSendInterest);
                this.linearLayoutSendInterest = (LinearLayout)itemView.findViewById(R.id.linearLayoutSendInterest);
                this.linearLayoutShortList = (LinearLayout)itemView.findViewById(R.id.linearLayoutShortList);
                this.linearLayoutConnect = (LinearLayout)itemView.findViewById(R.id.linearLayoutConnect);
                this.linearLayoutFrame = (LinearLayout)itemView.findViewById(R.id.linearLayoutFrame);
                this.linearLayoutExpIntRespondFrame = (LinearLayout)itemView.findViewById(R.id.linearLayoutExpIntRespondFrame);
                this.linearLayoutAcceptReject = (LinearLayout)itemView.findViewById(R.id.linearLayoutAcceptReject);
                this.textViewAccept = (TextView)itemView.findViewById(R.id.textViewAccept);
                this.textViewReject = (TextView)itemView.findViewById(R.id.textViewReject);
                this.linearLayoutExpIntDate = (LinearLayout)itemView.findViewById(R.id.linearLayoutExpIntDate);
                this.textViewExpIntDate = (TextView)itemView.findViewById(R.id.textViewExpIntDate);
            }
        }
    }

}
