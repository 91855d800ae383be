/*
 * Builds a self-contained action bar for one profile and wires its three buttons. The shortlist
 * and interest buttons post to the search service, and the message button opens a conversation
 * with the profile's user. Server calls run on an io thread and report back on the main thread. On
 * a status of 1, the adapter changes the profile it held when the call began, redraws the bar
 * through setProfile and tells the optional listener. Other answers show the server's errors, and
 * transport failures are logged and shown as a toast.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.Expint;
import com.aldevex.app.Profile;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.activities.MessageDetailsActivity;
import com.ezhavamangalyam.app.R;

import app.registration.SearchFragment;
import callbacks.ResponseCallback;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A bar with a profile's actions: shortlist (a toggle), send interest and message the member.
 * After a shortlist or an interest the server accepted, the bar shows the profile's new state and
 * reports the changed profile to its listener.
 */
public class ProfileActionsAdapter {

    /**
     * Action codes passed to ActionListener.onAction, so one listener can tell which change
     * happened.
     */
    public static final int ACTION_SHORTLIST = 1;
    public static final int ACTION_SEND_INTEREST = 2;
    /** The bar belongs to no list, so it reports no position. */
    public static final int NO_POSITION = -1;

    /**
     * Called only after the server accepted a change, with the same profile object that was
     * changed in place.
     */
    public interface ActionListener {
        void onAction(Profile profile, int action, int pos);
    }

    private final Context context;
    private final View view;
    private final TextView shortlistText;
    private final TextView interestText;
    /**
     * Replaced by setProfile; the click handlers read this field at click time, so a later
     * setProfile redirects them to the new profile.
     */
    private Profile profile;
    private ActionListener listener;

    public ProfileActionsAdapter(Context context, Profile profile) {
        this.context = context;
        // Inflated with no parent, so the caller must add getView() to a layout itself.
        view = LayoutInflater.from(context).inflate(R.layout.profile_actions_bar, null);
        shortlistText = view.findViewById(R.id.textViewShortList);
        interestText = view.findViewById(R.id.textViewSendInterest);
        shortlistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShortlist();
            }
        });
        interestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInterest();
            }
        });
        view.findViewById(R.id.textViewMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActionsAdapter.this.context, MessageDetailsActivity.class);
                intent.putExtra("toUserId", ProfileActionsAdapter.this.profile.user_id);
                ProfileActionsAdapter.this.context.startActivity(intent);
            }
        });
        // Must come after the text views are found, because setProfile writes to them.
        setProfile(profile);
    }

    public View getView() {
        return view;
    }

    /** Shows the profile's shortlist and interest state; an interest already under way can't be sent again. */
    public void setProfile(Profile profile) {
        this.profile = profile;
        // Shortlisted when equalsToCheckValue matches "1"; any other value shows the plain
        // shortlist label and icon.
        boolean shortlisted = Profile.equalsToCheckValue(profile.shortlist, "1");
        shortlistText.setText(shortlisted ? R.string.shortlisted : R.string.shortlist);
        shortlistText.setCompoundDrawablesWithIntrinsicBounds(
                shortlisted ? R.drawable.ic_shortlisted : R.drawable.ic_shortlist, 0, 0, 0);
        // No interest means no expint or a status of 0. For example, status 1 with text "Interest
        // sent" shows that text and disables the button, while status 0 shows send_interest and
        // keeps it enabled.
        boolean noInterest = profile.expint == null || profile.expint.status == 0;
        if (noInterest || profile.expint.text == null) {
            interestText.setText(R.string.send_interest);
        } else {
            interestText.setText(profile.expint.text);
        }
        interestText.setEnabled(noInterest);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    private void toggleShortlist() {
        // The request asks for the opposite of the current state: a shortlisted profile is sent
        // false to remove it, any other is sent true.
        final boolean shortlisted = Profile.equalsToCheckValue(profile.shortlist, "1");
        send(SearchFragment.getRestApi().shortlist(AppPreferences.getInstance().getFolderName(),
                SearchFragment.getUserId(context), SearchFragment.getUserPassword(context), profile.user_id, !shortlisted),
                ACTION_SHORTLIST, R.string.search_result_list_item_shortlisting_failed);
    }

    private void sendInterest() {
        send(SearchFragment.getRestApi().sendInterest(AppPreferences.getInstance().getFolderName(),
                SearchFragment.getUserId(context), SearchFragment.getUserPassword(context), profile.user_id),
                ACTION_SEND_INTEREST, R.string.search_result_list_item_sending_interest_failed);
    }

    /** Runs the call; status 1 applies the action to the profile, any other answer shows its errors. */
    private void send(Observable<String> call, final int action, final int failedMessageId) {
        // Captured so the answer updates the profile the call was made for, even if setProfile
        // swaps in another profile before the answer arrives; setProfile(actedOn) then shows that
        // profile again.
        final Profile actedOn = profile;
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>() {
                    @Override
                    public void call(String response) {
                        // Any status but 1, such as 0 with an errors field, leaves the profile
                        // untouched and only shows the errors text.
                        if (ResponseParser.getStatus(response) != 1) {
                            ToastHelper.show(context, ResponseParser.getString(response, "errors"));
                            return;
                        }
                        if (action == ACTION_SHORTLIST) {
                            // Flipped locally instead of being reread from the server: "1" becomes
                            // "0", and anything else, null included, becomes "1".
                            actedOn.shortlist = Profile.equalsToCheckValue(actedOn.shortlist, "1") ? "0" : "1";
                        } else {
                            // Status 1 makes setProfile show this text and disable the interest
                            // button, so the same interest can't be sent twice from this bar.
                            Expint sent = new Expint();
                            sent.status = 1;
                            sent.text = context.getString(R.string.profile_card_interest_sent);
                            actedOn.expint = sent;
                        }
                        setProfile(actedOn);
                        if (listener != null) {
                            listener.onAction(actedOn, action, NO_POSITION);
                        }
                    }
                }, new ResponseCallback<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        AppLogger.error("aldevex:", "ProfileActionsAdapter: action " + action + " failed", error);
                        // The failure text is a format string that takes the profile's user_name
                        // as its one argument.
                        ToastHelper.show(context, String.format(context.getString(failedMessageId), actedOn.user_name));
                    }
                });
    }
}
