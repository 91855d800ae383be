/*
 * Shows the message thread with one other user, whose id arrives in the toUserId extra, and lets
 * the user reply from a list footer. onCreate fetches the thread, Gson maps the JSON onto
 * MessageDetails, and MessageAdapter draws it. The adapter fills each row by reading public fields
 * through reflection and matching them to views tagged with the same names. A send posts the
 * message and feeds the reply back through showMessages, so each send redraws the whole thread and
 * rebuilds the footer. Whether sending is allowed depends on the server's msg_send_status and on
 * the stored package id.
 */
package com.aldevex.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ezhavamangalyam.app.R;
import com.google.gson.Gson;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.ToastHelper;
import com.aldevex.app.restapis.ApiClient;

import app.registration.SearchFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.math.NumberUtils;

import api.MessageApi;
import api.RequestParams;

import com.squareup.picasso.Picasso;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import callbacks.ResponseCallback;

public class MessageDetailsActivity extends AppCompatActivity  {

    ListView	messageList ;
    Button sendButton ;
    EditText messageInput ;
    TextView errorsView ;
    View footerView ;
    /**
     * Read once from the intent in onCreate and sent as to_user_id in both the fetch and the send.
     */
    String toUserId ;
    ProgressDialog	progressDialog ;

    /**
     * The footer is inflated only once and reused; removing it before adding keeps it from being
     * attached twice when showMessages runs again after a send.
     */
    private void	setupFooterView() {
        if ( footerView == null ) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)  ;
            footerView = inflater.inflate(R.layout.message_details_footer, null, false);
        }
        sendButton = (Button) footerView.findViewById(R.id.buttonSendMessage)	;

        messageInput = (EditText) footerView.findViewById(R.id.editTextMessage);

        errorsView = (TextView) footerView.findViewById(R.id.textViewErrors)	;
        messageList.removeFooterView(footerView);
        messageList.addFooterView(footerView);
        // The package id defaults to 1 when the field is missing or not numeric, and 1 disables
        // input and button with an upgrade hint; a stored "2" leaves them as the caller set them.
        int packageId = NumberUtils.toInt(SearchFragment.getUserDataField(getApplicationContext(), "user_package_id"), 1);
        if ( packageId == 1 ) {
            messageInput.setEnabled(false);
            sendButton.setEnabled(false);
            messageInput.setHint("Update package to send message");
        }

    }

    /**
     * Gson target for the thread response; field names must match the JSON keys exactly.
     */
    class MessageDetails {
        String	msg_send_status ;
        ArrayList<MessageDetail> 	messages = new ArrayList<MessageDetail>();
        String	errors ;
    }

    private MessageApi getMessageApi()		{
        return ApiClient.getInstance().create(MessageApi.class);
    }

    private void	showSendError()	{
        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
        progressDialog.dismiss();
    }

    /**
     * The send response is handled as the updated thread: it goes through showMessages and
     * replaces the whole list.
     */
    private void	sendMessage(final String message)	{

        progressDialog.setMessage("Sending...");
        progressDialog.show();

        final HashMap<String, String> params = RequestParams.build(this);
        params.put("to_user_id", toUserId);
        params.put("submit", "Send");
        params.put("message",message);


        getMessageApi().sendMessage(AppPreferences.getInstance().getFolderName(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>()	{

                    @Override
                    public void call(String result) {

                        progressDialog.dismiss();

                        try {
                            showMessages(result);
                        } catch (ContractException ce) {
                            showSendError();
                        }
                    }
                },new ResponseCallback<Throwable>()	{

                    @Override
                    public void call(Throwable throwable) {
                        showSendError();
                    }
                });

    }


    /**
     * Thrown by showMessages when Gson yields null, as it does for an empty body, so callers can
     * show the generic error.
     */
    class ContractException extends Exception {
        public ContractException()	{
            super( " ERROR in contract");
        }
    }

    /**
     * Each field is read by name in MessageAdapter, and its name must also equal the tag of a
     * TextView in the row layout.
     */
    class MessageDetail {
        public String 	user_id ;
        public String	user_name ;
        public String	message_date ;
        public String msg_status_text;
        public String viewed_date;
        public String message_status ;
        public String user_photograph1;
        public String message_text ;
    }

    class MessageAdapter extends BaseAdapter {

        ArrayList<MessageDetail>	messages ;

        public MessageAdapter(	ArrayList<MessageDetail> messages ) {
            this.messages = messages ;
        }

        /**
         * getField finds only public fields, so the fields read here must stay public; an unknown
         * name prints the stack trace and yields an empty string.
         */
        private String readStringField( Object object, String fieldName ) {
            try {
                Field field = object.getClass().getField(fieldName);
                field.setAccessible(true);
                return (String) field.get(object);
            } catch (NoSuchFieldException nsfe) {
                nsfe.printStackTrace();
            } catch (IllegalAccessException iae )	 {
            }
            return "";
        }

        /**
         * Sets text field in textview with the tag
         */
        private void bindTextField( Object object, View view, String fieldName ) {
            String fieldVal = readStringField( object, fieldName);
            TextView textView = (TextView)view.findViewWithTag(fieldName) ;
            textView.setText(fieldVal);
        }
        /**
         * Works like bindTextField but shows the prefix, a colon and the value, for example Sent:
         * followed by the date.
         */
        private void bindLabeledText( Object object, View view, String prefix, String fieldName ) {
            String fieldVal = readStringField( object, fieldName);
            TextView textView = (TextView)view.findViewWithTag(fieldName) ;
            textView.setText(prefix + ": "+ fieldVal);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int at) {
            return messages.get(at) ;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageDetail item = messages.get( position);

            // A recycled row is reused as it is; every bound field is set again below, so text
            // from an earlier row is overwritten.
            View view = convertView ;

            if ( view == null )	{
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.message_details_item, parent, false);

            }

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

            bindTextField(item, view, "message_text");
            bindLabeledText(item, view, "Sent","message_date");
            bindTextField(item, view, "msg_status_text");
            bindTextField(item, view, "user_id");
            bindTextField(item, view, "user_name");

            String baseUrl = AppPreferences.getInstance().getBaseUrl();
            // The photo url is the stored base url plus admin/thumbnails/ plus the file name; a
            // loading image shows until the photo arrives, and a delete icon shows on error.
            Picasso.with(parent.getContext()).load(baseUrl+"admin/thumbnails/"+item.user_photograph1)
                    .placeholder(R.drawable.loading_pic).error(android.R.drawable.ic_delete).into(imageView);
            return view;
        }
    }

    private void showMessages(String result) throws ContractException {
        MessageDetails item = new Gson().fromJson(result,MessageDetails.class) ;
        // A null messages list is replaced with an empty one so the adapter count and the size log
        // work.
        if ( item == null ) {
            throw new ContractException();
        }
        if ( item.messages == null )  {
            item.messages = new ArrayList<MessageDetail>();
        }

        MessageAdapter messageAdapter = new MessageAdapter(item.messages) ;

        AppLogger.info("matrimony:", "MessageDetailsActivity:  size():" + item.messages.size());

        messageList.setAdapter(messageAdapter);

        // Only status "1" wires the send button; any other value shows the footer with input and
        // button disabled. Both branches scroll to the last message.
        if ( item.msg_send_status.equals("1") ) { // 1 means it has send option
            setupFooterView() ;
            // The input is cleared on every redraw, including after a successful send.
            messageInput.setText("");
            errorsView.setText(item.errors);
            sendButton.setOnClickListener(new View.OnClickListener()    {

                @Override
                public void onClick(View v) {
                    sendMessage(messageInput.getText().toString());
                }
            });

            messageList.setSelection(item.messages.size()-1);
        } else	{
            setupFooterView() ;
            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            errorsView.setText(item.errors);
            messageList.setSelection(item.messages.size()-1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_details);

        messageList = (ListView)findViewById(R.id.listView)	;
        // This lookup is replaced by the footer's field in setupFooterView once the thread loads.
        messageInput	=	(EditText) findViewById(R.id.editTextMessage);

        Intent intent = getIntent() ;
        toUserId	=	intent.getStringExtra("toUserId") ;

        progressDialog = new ProgressDialog(this)	;

        // RequestParams.build supplies the common request fields; only the partner id is added for
        // the fetch.
        final HashMap<String, String> params = RequestParams.build(this);
        params.put("to_user_id", toUserId);


        getMessageApi().getMessages(AppPreferences.getInstance().getFolderName(), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseCallback<String>()	{

                    @Override
                    public void call(String result) {
                        try {
                            showMessages(result);
                        } catch (ContractException ce) {
                            ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                            AppLogger.error("matrimony:", "MessageDetailsActivity:  failed ", ce);
                        }
                    }
                },new ResponseCallback<Throwable>()	{

                    @Override
                    public void call(Throwable throwable) {
                        ToastHelper.show(getApplicationContext(), R.string.dummy_error_try_again);
                        AppLogger.error("matrimony:", "MessageDetailsActivity:  failed ", throwable);
                    }
                });
    }
}
