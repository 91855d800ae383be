/*
 * First registration step: a form that collects name, gender, age, mobile number, email, password,
 * mother tongue, birth date and time, marital status and mobile code. onCreateView binds the
 * widgets, builds the formViews list and the selectedOptions map, fills fields from locally stored
 * user data, sets up the terms links, and may lock the whole form. List-backed fields open a
 * picker through onFieldClick; the chosen item comes back through onSingleItemSelected and is
 * written both to the field that opened it (pendingView) and to selectedOptions. On submit,
 * validateForm checks the fields in a fixed order, and buildSubmitRequest then maps each view's
 * tag to its current value and hands the request to formListener.
 */
package app.registration;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppPreferences;
import com.aldevex.app.activities.RegistrationActivity.SearchItem;
import com.aldevex.app.activities.WebPage;
import storage.LocalDataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RegistrationFormFragment extends BaseFormFragment implements SingleSelectListener {


    EditText nameField;
    EditText mobileField, emailField, passwordField, dobField, birthTimeField;
    RadioGroup genderGroup;
    TextView motherTongueView, ageView, maritalStatusView, mobileCodeView;
    Button submitButton;
    RadioButton maleButton, femaleButton;
    /**
     * Field that opened the current option list; onFieldClick sets it before any list is loaded,
     * so onSingleItemSelected knows which TextView and which selectedOptions key to update.
     */
    View pendingView;
    TextView privacyView;
    /**
     * Attached only to emailField, so the email check runs when the user leaves that field, not
     * only on submit.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            onEmailFocusChanged(v, hasFocus);
        }
    };
	/**
	 * Every input in on-screen order; both restoreSavedFormData and lockFormIfClosed walk this
	 * array, so a new input must be added here to be restored and locked.
	 */
	View[] formViews;
	/**
	 * Keys are the view ids of the four list-backed TextViews; containsKey marks a view as an
	 * option field, and a null value means nothing has been chosen yet.
	 */
	HashMap<Integer, SearchItem> selectedOptions;


	/**
	 * The view's tag is the request parameter name, so each field must carry a String tag in the
	 * layout.
	 */
	private void putEditTextValue(HashMap<String, String> params, EditText editText) {
		params.put(getViewTag(editText), getEditTextValue(editText));
	}

	/**
	 * Sends the chosen item's value rather than the label shown on screen, or "" when nothing is
	 * chosen.
	 */
	private void putTextViewValue(HashMap<String, String> params, TextView textView) {
		params.put(getViewTag(textView), getSelectedOptionValue(textView));
	}

	/**
	 * Checks run in screen order and stop at the first failure, so only one toast is shown per
	 * submit; email is the only optional field that is still checked for format.
	 */
	private boolean validateForm() {
		// name
		if (isEmpty(nameField)) {
			// The name field's hint text doubles as its error message.
			showToast(nameField.getHint().toString());
			nameField.requestFocus();
			return false;
		}
		// gender
		if (genderGroup.getCheckedRadioButtonId() == View.NO_ID) {
			showToast(getString(R.string.registration_activity_toast_select_gender));
			return false;
		}
		// age
		if (selectedOptions.get(R.id.textViewUserAge) == null) {
			showToast(getString(R.string.registration_activity_toast_select_age));
			return false;
		}
		// mobile
		if (isEmpty(mobileField)) {
			showToast(getString(R.string.registration_activity_label_mobile_hint));
			return false;
		}

		if (!isEmpty(emailField)) {
			if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
				showToast("Not a valid email");
				emailField.requestFocus();
				return false;
			}

		}


		//password
		if (isEmpty(passwordField)) {
			showToast(getString(R.string.registration_activity_label_password_hint));
			return false;
		}
		// mother tongue
		if (selectedOptions.get(R.id.textViewMotherTongue) == null) {
			showToast(getString(R.string.registration_activity_toast_select_mother_tongue));

			return false;
		}
		return true;
	}


	// disables all inputs and the submit button when the lock flag is set
	private void lockFormIfClosed() {
		// A flag of 0 leaves the form editable; any other value locks it.
		if (AppPreferences.getInstance().getFormLockFlag() == 0)
			return;

		for (int i = 0; i < formViews.length; i++) {
			View view = formViews[i];
			// EditText is a subclass of TextView, so it must be tested first or the text fields
			// would only lose their click listener instead of being disabled. Disabled, the date
			// and time fields also stop opening their pickers.
			if (view instanceof EditText) {
				view.setEnabled(false);
			} else if (view instanceof TextView) {
				view.setOnClickListener(null);
			} else if (view instanceof RadioGroup) {
					maleButton.setEnabled(false);
					femaleButton.setEnabled(false);
			}
		}

		submitButton.setEnabled(false);
	}

	/**
	 * Maps the checked radio button to the value sent to the server; "" when neither is checked,
	 * which validateForm normally prevents.
	 */
	private String getGenderValue() {
		int checkedId = genderGroup.getCheckedRadioButtonId();
		if (checkedId == R.id.radioButtonMale) {
			return "male";
		} else if (checkedId == R.id.radioButtonFemale) {
			return "female";
		}
		return "";
	}

	/**
	 * Option fields with no choice are sent as "", and the extra "submit" entry is added after all
	 * field values.
	 */
	private ApiRequest buildSubmitRequest() {

		HashMap<String, String> params;

			params = new HashMap<>();
			putEditTextValue(params, nameField);
			String gender = getGenderValue();
			params.put(getViewTag(genderGroup), gender);

			putTextViewValue(params, ageView);
			putEditTextValue(params, mobileField);
			putEditTextValue(params, emailField);
			putEditTextValue(params, passwordField);
			putTextViewValue(params, motherTongueView);
			putEditTextValue(params, dobField);
			putEditTextValue(params, birthTimeField);
			putTextViewValue(params, maritalStatusView);
			putTextViewValue(params, mobileCodeView);
			params.put("submit", "1");

		return new ApiRequest(1, "test", params);
	}

	private String getViewTag(View v) {
		return (String) v.getTag();
	}

	private String getEditTextValue(EditText v) {
		return v.getText().toString();
	}

	/**
	 * Reads the map twice; a key that is missing and a key that holds null both yield "".
	 */
	private String getSelectedOptionValue(TextView view) {
		if (selectedOptions.get(view.getId()) != null) {
			return selectedOptions.get(view.getId()).value;
		}
		return "";
	}

	private void initFormViews() {
		// The order here sets the order in which fields are restored and locked.
		formViews = new View[]{nameField, genderGroup, ageView, mobileField, emailField, passwordField, motherTongueView, dobField, birthTimeField,
				maritalStatusView, mobileCodeView};
	}

	/**
	 * Must run after initFormViews and initSelectedOptions, because it iterates formViews and
	 * applySavedValue writes into selectedOptions.
	 */
	private void restoreSavedFormData() {
		LocalDataStore ds = LocalDataStore.getInstance(getActivity());
		String userFormData = ds.getUserData();
		for (int i = 0; i < formViews.length; i++) {
			View formView = formViews[i];
			String savedValue = getStoredValue(userFormData, formView);
			// Null means nothing was saved, and the field is left as laid out.
			if (savedValue == null)
				continue;
			// EditText is tested before TextView for the same subclass reason as in
			// lockFormIfClosed; the RadioGroup branch only accepts the exact strings "male" and
			// "female".
			if (formView instanceof EditText) {
				((EditText) formView).setText(savedValue);
			} else if (formView instanceof TextView) {
				applySavedValue(formView, savedValue);
			} else if (formView instanceof RadioGroup) {
				if (savedValue.equals("male")) {
					maleButton.setChecked(true);
				} else if (savedValue.equals("female")) {
					femaleButton.setChecked(true);
				}
			}
		}
	}

	/**
	 * Seeding the four keys with null is what lets onFieldClick tell option fields from the gender
	 * buttons with containsKey.
	 */
	private void initSelectedOptions() {
		selectedOptions = new HashMap<>();
		selectedOptions.put(R.id.textViewMotherTongue, null);
		selectedOptions.put(R.id.textViewUserAge, null);
		selectedOptions.put(R.id.textViewUserMaritalStatus, null);
		selectedOptions.put(R.id.textViewUserMobileCode, null);
	}


    private boolean isValidEmail(String email) {
        if (email == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void onEmailFocusChanged(View v, boolean hasFocus) {
        // The check runs only when the field loses focus. An empty field passes, as email is
        // optional.
        if (hasFocus) return;
        // Only the email field is handled; focus changes from any other view fall through.
        switch (v.getId()) {
            case R.id.editTextUserEmail:
                if (!isEmpty(emailField) && !isValidEmail(emailField.getText().toString()))
                    showToast(" not a valid mail");

                break;
        }
    }

    private void setupTermsLinks() {
		// The text is 37 characters: indexes 0 to 20 cover "Terms and Conditions" and 23 to 37
		// cover "Privacy Policy", leaving " & " unlinked.
		SpannableString ss = new SpannableString("Terms and Conditions & Privacy Policy");

		ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);

		// The whole text is first made black; the blue spans added later over each link take
		// effect on those ranges.
		ss.setSpan(blackSpan, 0, 37, 0);
		final String baseUrl = AppPreferences.getInstance().getBaseUrl();

		ClickableSpan termsLinkSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(getActivity(), WebPage.class);
				// The terms page is opened with the extra "privacy" flag set, which the privacy
				// link below does not pass.
				intent.putExtra("url", baseUrl + "mobile/terms_of_use.php");
				intent.putExtra("postOrLoad", false);
				intent.putExtra("privacy", true);
				startActivity(intent);
			}
		};
		ss.setSpan(termsLinkSpan, 0, 20, 0);
		URLSpan urlSpan = new URLSpan("");
		ss.setSpan(urlSpan, 0, 20, 0);
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 20, 0);

		ClickableSpan privacyLinkSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(getActivity(), WebPage.class);
				intent.putExtra("url", baseUrl + "mobile/privacy_policy.php");
				intent.putExtra("postOrLoad", false);
				startActivity(intent);
			}
		};
		ss.setSpan(privacyLinkSpan, 23, 37, 0);
		URLSpan urlSpan1 = new URLSpan("");
		ss.setSpan(urlSpan1, 23, 37, 0);
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), 23, 37, 0);


		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
		privacyView.setText(ss, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Stores the chosen gender as a SearchItem under "user_gender"; nothing is stored when no
	 * button is checked.
	 */
	private void saveGenderPreference() {
		if (genderGroup.getCheckedRadioButtonId() == R.id.radioButtonMale) {
			AppPreferences.getInstance().putSearchItem("user_gender", new SearchItem("male", "Male"));
		} else if (genderGroup.getCheckedRadioButtonId() == R.id.radioButtonFemale) {
			AppPreferences.getInstance().putSearchItem("user_gender", new SearchItem("female", "Female"));
		}
	}

	// called when saved data is restored.
	private void applySavedValue(View view, String savedValue){
		// Looks up the SearchItem for the saved value under the view's tag, shows its label at
		// full opacity, and records it in selectedOptions so validateForm treats the field as
		// filled.
		AppLogger.debug("aldevex:", "RegistrationFragment1 ");
		TextView tv = (TextView) view;
		SearchItem si = getSearchItem(getActivity(), (String) view.getTag(), savedValue);
		tv.setText(si.label);
		tv.setAlpha(1.0f);
		AppLogger.debug("aldevex:", "RegistrationFragment1 searchable item" + si);
		selectedOptions.put(view.getId(), si);
	}

	@Override
	protected void onOptionsLoaded(ArrayList<SearchItem> options) {
		// Items from a fresh load and from the cache are shown the same way.
		searchDialog.showItems(1, options);
	}

	@Override
	protected void onCachedOptionsLoaded(ArrayList<SearchItem> searchItems) {
		searchDialog.showItems(1, searchItems);
	}

    @Override
    protected void onSubmit() {
        // The keyboard is hidden before validation so a failure toast is not covered by it.
        hideKeyboard();
        if (!validateForm()) {
            AppLogger.error("aldevex:", "RegistrationFragment1 failed to verify reg form 1");
            return;
        }
        // The gender preference is saved only after validation passes, right before the request is
        // handed to formListener.
        saveGenderPreference();
        formListener.submitRequest(buildSubmitRequest());
    }

    @Override
    protected void onFieldClick(View v) {
        int viewId = v.getId();
        AppLogger.info("aldevex:", "RegistrationFragment1 click :");
        // Option TextViews are keys of selectedOptions; the gender radio buttons are not and go to
        // the else branch.
        if (selectedOptions.containsKey(v.getId())) {

            // Age lists depend on gender, so age cannot be opened until a gender is checked.
            if (viewId == R.id.textViewUserAge) {
                if (genderGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    showToast(getString(R.string.registration_activity_toast_select_gender));
                    return;
                }
            }

            // Set before the list loads so the later selection lands on this view.
            pendingView = v;

            if (viewId == R.id.textViewMotherTongue) {
                LocalDataStore ds = LocalDataStore.getInstance(getActivity());
                // With no locally stored value under the field's tag, the list is requested with
                // buildMotherTongueRequest; otherwise it is read with MotherTongueLoadTask.
                if (ds.getValue((String) motherTongueView.getTag()) == null) {
                    loadDataSet(buildMotherTongueRequest(), true, true);
                } else
                    new MotherTongueLoadTask().execute((String) motherTongueView.getTag());
            } else if (viewId == R.id.textViewUserAge) {
                // The age list key is the tag plus a gender suffix, e.g. tag "age" with Male
                // checked becomes "age_male".
                if (genderGroup.getCheckedRadioButtonId() == R.id.radioButtonMale)
                    new FieldOptionsTask().execute(v.getTag() + "_male");
                else
                    new FieldOptionsTask().execute(v.getTag() + "_female");
            } else
                new FieldOptionsTask().execute((String) v.getTag());
        } else {

            // Changing gender clears the age choice, since the earlier age came from the other
            // gender's list.
            if ((v.getId() == R.id.radioButtonMale || v.getId() == R.id.radioButtonFemale)) {
                ageView.setText(getString(R.string.registration_activity_label_age));
                selectedOptions.put(R.id.textViewUserAge, null);
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSingleItemSelected(int position, SearchItem item) {
        // Relies on pendingView having been set by onFieldClick; the selected item replaces any
        // earlier choice for that field.
        TextView textView = (TextView) pendingView;
        int viewId = pendingView.getId();
        textView.setText(item.label);
        selectedOptions.put(viewId, item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requests the full list ("all" = "1") from the mother tongue endpoint and binds the result to
     * motherTongueView.
     */
    public SearchRequest buildMotherTongueRequest() {
        SearchRequest request = new SearchRequest();
        request.view = motherTongueView;
        request.url = "getx_mother_tongue.php";
        HashMap<String, String> params = new HashMap<>();
        params.put("all", "1");
        request.params = params;
        return request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_fragment_1, container, false);
        nameField = (EditText) v.findViewById(R.id.editTextUserName);
        genderGroup = (RadioGroup) v.findViewById(R.id.radioGroupGender);
        maleButton = (RadioButton) v.findViewById(R.id.radioButtonMale);
        femaleButton = (RadioButton) v.findViewById(R.id.radioButtonFemale);
        ageView = (TextView) v.findViewById(R.id.textViewUserAge);
        mobileField = (EditText) v.findViewById(R.id.editTextUserMobileNumber);
        emailField = (EditText) v.findViewById(R.id.editTextUserEmail);
        passwordField = (EditText) v.findViewById(R.id.editTextUserPassword);

        dobField = (EditText) v.findViewById(R.id.editTextUserDob);
        birthTimeField = (EditText) v.findViewById(R.id.editTextUserBirthTime);
        maritalStatusView = (TextView) v.findViewById(R.id.textViewUserMaritalStatus);
        mobileCodeView = (TextView) v.findViewById(R.id.textViewUserMobileCode);
        privacyView = (TextView) v.findViewById(R.id.tv_privacy);
        femaleButton.setOnClickListener(fieldClickListener);
        maleButton.setOnClickListener(fieldClickListener);
        motherTongueView = (TextView) v.findViewById(R.id.textViewMotherTongue);
        submitButton = (Button) v.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(submitClickListener);
        motherTongueView.setOnClickListener(fieldClickListener);
        ageView.setOnClickListener(fieldClickListener);
        maritalStatusView.setOnClickListener(fieldClickListener);
        mobileCodeView.setOnClickListener(fieldClickListener);
        emailField.setOnFocusChangeListener(focusListener);
        // Order matters: formViews and selectedOptions must exist before saved data is restored,
        // and lockFormIfClosed runs last so it can drop the click listeners attached above.
        initFormViews();
        initSelectedOptions();
        restoreSavedFormData();
        setupTermsLinks();
        loadDataSet(buildMotherTongueRequest(), false, false);

		dobField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//To show current date in the datepicker
				final Calendar calendar = Calendar.getInstance();

				DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

						// Both the picker and Calendar use zero-based months, so the month is set
						// as received; month 0 prints as "01".
						calendar.set(Calendar.YEAR, selectedyear);
						calendar.set(Calendar.MONTH, selectedmonth);
						calendar.set(Calendar.DAY_OF_MONTH, selectedday);

						// Two-digit year pattern, so the field shows day, month and the last two
						// digits of the year.
						String myFormat = "dd-MM-yy";
						SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
						dobField.setText(sdf.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				mDatePicker.show();
			}

		});


		// The picker opens at the current time in 12-hour mode.
		birthTimeField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final Calendar c = Calendar.getInstance();
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);

				// Launch Time Picker Dialog
				TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
										  int minute) {
						String AM_PM ;
						// Converts 24-hour input to 12-hour text: 0 becomes 12 AM, 12 stays 12 PM,
						// 13 becomes 1 PM, and 1 to 11 stay AM.
						if(hourOfDay>12){
							hourOfDay = hourOfDay - 12;
							AM_PM = "PM";
						}else if(hourOfDay==0){
                            hourOfDay = hourOfDay + 12;
                            AM_PM = "AM";
                        }else if( hourOfDay == 12){
                            AM_PM = "PM";
                        } else{
							AM_PM = "AM";
						}
						// Pads single-digit minutes, so hour 13 and minute 5 are shown as "1:05
						// PM".
						String mins = minute < 10 ? "0"+minute : String.valueOf(minute);
						String selectedTime = hourOfDay+":"+mins+" "+AM_PM;
						birthTimeField.setText(selectedTime);
					}
				}, mHour, mMinute, false);
				timePickerDialog.setTitle("Select Time");
				timePickerDialog.show();
			}

		});
        // Runs after every listener is attached so that a locked form has its option listeners
        // removed.
        lockFormIfClosed();
        return v;
    }

    @Override
    protected int getFormType() {
        // Identifies this fragment as form type 1 to the base class.
        return 1;
    }

	@Override
	protected ArrayList<SearchItem> getSearchableOptions(View v) {
		return null;
	}
}
