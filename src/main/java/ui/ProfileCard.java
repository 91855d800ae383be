/*
 * Binds a profile's interest state to a card view and sends the member's answer to the server.
 * bind uses the expint status, and whether an interest listener is set, to decide which parts
 * show. All three buttons go through post, which disables them while the call runs. On success,
 * post writes a new Expint into the profile object itself, so anyone holding that profile sees the
 * change, and then rebinds and calls the listener.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.app.AppPreferences;
import com.aldevex.app.Expint;
import com.aldevex.app.NetworkChecker;
import com.aldevex.app.Profile;
import com.aldevex.app.ResponseParser;
import com.aldevex.app.ToastHelper;
import com.ezhavamangalyam.app.R;

import app.registration.SearchFragment;
import callbacks.ResponseCallback;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The interest between the member and a profile: its state (expint), Accept and Decline for a
 * received interest (expint status 2), and Send Interest for a profile with no interest yet,
 * offered only once an interest listener is set. Each answer the server takes updates the
 * profile's expint, rebinds the card and goes to the listener of that event.
 */
public class ProfileCard {

    private final Context context;
    /**
     * Inflated without a parent, so the caller adds it where it belongs.
     */
    private final View view;
    private final TextView stateText;
    private final View respondFrame;
    private final Button acceptButton;
    private final Button declineButton;
    private final Button sendButton;
    /**
     * The profile bound last, which a listener set later rebinds with.
     */
    private Profile profile;
    private ResponseCallback<Profile> interestListener;
    private ResponseCallback<Profile> acceptedListener;
    private ResponseCallback<Profile> declinedListener;

    public ProfileCard(Context context, Profile profile) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.profile_card, null, false);
        stateText = view.findViewById(R.id.textViewCardInterestState);
        respondFrame = view.findViewById(R.id.linearLayoutCardRespond);
        acceptButton = view.findViewById(R.id.buttonCardAccept);
        declineButton = view.findViewById(R.id.buttonCardDecline);
        sendButton = view.findViewById(R.id.buttonCardSendInterest);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(true);
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(false);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInterest();
            }
        });
        // Binding here shows the state before any listener exists, so Send Interest stays hidden
        // until setOnInterestListener rebinds.
        bind(profile);
    }

    public void bind(Profile profile) {
        this.profile = profile;
        Expint expint = profile.expint;
        // A missing expint counts as status 0, no interest yet.
        int status = expint == null ? 0 : expint.status;
        boolean offerSend = status == 0 && interestListener != null;
        stateText.setText(expint == null ? "" : expint.text);
        // When expint is null, status is 0, so the check stops before expint.text is read.
        stateText.setVisibility(status != 0 && NetworkChecker.hasValue(expint.text) ? View.VISIBLE : View.GONE);
        respondFrame.setVisibility(status == Expint.RECEIVED ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(offerSend ? View.VISIBLE : View.GONE);
        // The whole card hides when there is neither a state to show nor a send to offer, for
        // example status 0 with no interest listener.
        view.setVisibility(status != 0 || offerSend ? View.VISIBLE : View.GONE);
        // Every bind re-enables the buttons that post disabled.
        setButtonsEnabled(true);
    }

    public View getView() {
        return view;
    }

    public void setOnInterestListener(ResponseCallback<Profile> listener) {
        interestListener = listener;
        bind(profile);
    }

    public void setOnAcceptedListener(ResponseCallback<Profile> listener) {
        // These listeners change nothing on screen, so setting them does not rebind.
        acceptedListener = listener;
    }

    public void setOnDeclinedListener(ResponseCallback<Profile> listener) {
        declinedListener = listener;
    }

    private void setButtonsEnabled(boolean enabled) {
        acceptButton.setEnabled(enabled);
        declineButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }

    private void respond(boolean accept) {
        Observable<String> call = SearchFragment.getRestApi().respondInterest(AppPreferences.getInstance().getFolderName(),
                SearchFragment.getUserId(context), SearchFragment.getUserPassword(context), profile.user_id,
                accept ? "accept" : "reject");
        int failed = accept ? R.string.search_result_list_item_accepting_interest_failed
                : R.string.search_result_list_item_rejecting_interest_failed;
        // Accepting stores status 5 and declining stores status 6, each with its own card text and
        // listener.
        post(call, accept ? 5 : 6, accept ? R.string.profile_card_you_accepted : R.string.profile_card_you_declined,
                accept ? acceptedListener : declinedListener, context.getString(failed));
    }

    private void sendInterest() {
        Observable<String> call = SearchFragment.getRestApi().sendInterest(AppPreferences.getInstance().getFolderName(),
                SearchFragment.getUserId(context), SearchFragment.getUserPassword(context), profile.user_id);
        // A sent interest is stored as status 1, and the failure text names the profile.
        post(call, 1, R.string.profile_card_interest_sent, interestListener,
                context.getString(R.string.search_result_list_item_sending_interest_failed, profile.user_name));
    }

    /**
     * Makes the call; when the server takes it, the profile gets the new expint status and text
     * (keeping its date) and goes to listener. Otherwise the server's errors, or failure, show.
     */
    private void post(Observable<String> call, final int status, final int textId, final ResponseCallback<Profile> listener, final String failure) {
        // Captured now, so an answer that arrives after bind switched to another profile still
        // updates the one it was for, without redrawing the card.
        final Profile answered = profile;
        // Disabling all three buttons stops a second tap from sending a duplicate request while
        // this one runs.
        setButtonsEnabled(false);
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResponseCallback<String>() {
            @Override
            public void call(String response) {
                // Any status other than 1 means the server refused. Its errors show, or the
                // failure text when it sent none, and the buttons come back.
                if (ResponseParser.getStatus(response) != 1) {
                    setButtonsEnabled(true);
                    ToastHelper.show(context, ResponseParser.getStringOrDefault(response, "errors", failure));
                    return;
                }
                Expint expint = new Expint();
                expint.status = status;
                expint.text = context.getString(textId);
                // Only the date carries over from the old expint.
                expint.date = answered.expint == null ? null : answered.expint.date;
                answered.expint = expint;
                if (answered == profile) {
                    bind(answered);
                }
                if (listener != null) {
                    // The listener always hears about the answered profile, even when the card now
                    // shows another one.
                    listener.call(answered);
                }
            }
        }, new ResponseCallback<Throwable>() {
            @Override
            public void call(Throwable error) {
                // A failed call shows only the failure text and leaves the expint unchanged.
                setButtonsEnabled(true);
                ToastHelper.show(context, failure);
            }
        });
    }
}
