/*
 * Drives the second registration form (form type 2): location, contact and family fields for the
 * user. onCreateView binds the views, builds the lookup maps and then takes one of two paths. If a
 * country is already stored, it loads districts for the saved native state and then fills the form
 * from stored user data. Otherwise it starts a chain of location loads that preselects country,
 * state and districts. Picks from the search dialog come back through onSingleItemSelected, which
 * records them in selectedOptions and reloads or resets the lower location levels. onSubmit
 * validates in screen order, then buildFormRequest turns each view's tag and value into request
 * parameters.
 */
package app.registration;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;
import com.aldevex.app.AppLogger;
import com.aldevex.app.AppSettings;
import com.aldevex.app.CountryCodeLoader;
import com.aldevex.app.activities.RegistrationActivity;
import storage.LocalDataStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementing SingleSelectListener lets search dialog picks arrive in onSingleItemSelected, which
 * applies them to whichever field currentView holds.
 */
public class RegistrationFragment2 extends BaseFormFragment implements SingleSelectListener{
    TextView countryLivingInView;
    TextView nativeStateView,nativeDistrictView,nativeCityView;
    TextView landlineLabelView,mobileNoLabelView,mobileCodeView,preferredPhoneView;
    TextView countryView,familyTypeView,familyStatusView,religiousInterestView,brothersView,brothersMarriedView,sistersView,sistersMarriedView;
    Button submitButton;
    EditText landlinePhoneInput,mobileNoInput,contactPersonInput,relationshipInput,address1Input,address2Input,cityInput,stateInput,fathersOccupationInput,mothersOccupationInput,aboutFamilyInput;

    EditText nativeDistrictInput,nativeCityInput;

    /**
     * The four location labels whose option lists depend on the level above. onFieldClick uses
     * membership here to require a parent pick and to fetch options over the network when nothing
     * is cached.
     */
    ArrayList<View> dependentViews;
    /**
     * Keyed by view id; a null value means nothing is picked yet. The key set also decides which
     * clicked fields onFieldClick handles, so a field with no key opens no picker.
     */
    HashMap<Integer, RegistrationActivity.SearchItem> selectedOptions;


    /**
     * Placeholder string resource for each location label, keyed by the view object; resetLabel
     * restores text from here.
     */
    HashMap<TextView, Integer> labelResIds;
    /**
     * Maps the view id of the district and city labels to the EditText shown instead when no
     * option list exists for that level.
     */
    HashMap<Integer, View> linkedInputs;
    /**
     * Field order shared by buildFormRequest and populateFormFromDb; built by initFormViews only
     * after the views are bound.
     */
    View[] formViews;
    /**
     * Set on every option field click so that onSingleItemSelected knows which field a dialog pick
     * belongs to.
     */
    View currentView;
    /**
     * When true, restored district and city values go into the typed inputs instead of the option
     * labels. The districtRequestWithRefresh callback sets it from whether the saved state has
     * districts.
     */
    boolean useEditTextFields;




    /**
     * Only collections that need no views are made here; the maps that hold view objects are built
     * in onCreateView after inflation.
     */
    public RegistrationFragment2() {
        labelResIds=new HashMap<>();
        dependentViews=new ArrayList<>();
        useEditTextFields=true;
    }




    /**
     * Every picker field starts with a null entry. A new option field needs a key here or
     * onFieldClick will ignore clicks on it.
     */
    private void initSelectedOptions(){
        selectedOptions=new HashMap<Integer, RegistrationActivity.SearchItem>();
        selectedOptions.put(R.id.textViewUserCountryLivingIn,null);
        selectedOptions.put(R.id.textViewUserNativeState,null);
        selectedOptions.put(R.id.textViewUserNativeDistrict,null);
        selectedOptions.put(R.id.textViewUserNativeCity,null);
        selectedOptions.put(R.id.textViewUserMobileCode,null);
        selectedOptions.put(R.id.textViewUserPreferredPhone,null);
        selectedOptions.put(R.id.textViewUserFamilyType,null);
        selectedOptions.put(R.id.textViewUserFamilyStatus,null);
        selectedOptions.put(R.id.textViewUserReligiousInterest,null);
        selectedOptions.put(R.id.textViewUserBrothers,null);
        selectedOptions.put(R.id.textViewUserBrothersMarried,null);
        selectedOptions.put(R.id.textViewUserSisters,null);
        selectedOptions.put(R.id.textViewUserSistersMarried,null);
        selectedOptions.put(R.id.textViewUserCountry,null);
    }


    /**
     * Must run after the views are bound, or the list holds nulls and contains() checks in
     * onFieldClick never match.
     */
    private void initDependentViews(){
       dependentViews.add(countryLivingInView);
       dependentViews.add(nativeStateView);
       dependentViews.add(nativeDistrictView);
       dependentViews.add(nativeCityView);
    }



    /**
     * Calling isEmpty() directly means a null argument throws; callers pass loader result strings.
     */
    private boolean isNonEmpty(String val){
        return !val.isEmpty();
    }





    /**
     * Restoring waits on this response: the request's callback sets useEditTextFields and only
     * then calls populateFormFromDb.
     */
    private void loadDistrictsForSavedState(){
        BaseFormFragment.SearchRequest districtRequest=districtRequestWithRefresh(savedNativeState());
        loadDataSet(districtRequest,false,false);
    }


    private void clearText(EditText field) {
        field.setText("");
    }



    /**
     * Puts the placeholder text back and clears the pick. The view must have an entry in
     * labelResIds, otherwise the lookup returns null and unboxing it for getString throws.
     */
    private void resetLabel(TextView labelView){
        labelView.setText(getString(labelResIds.get(labelView)));
        selectedOptions.put(labelView.getId(),null);
    }

    /**
     * Only valid for district and city, the two labels with a linkedInputs entry; it switches back
     * to the label, clears the pick and empties the typed input.
     */
    private void resetDependentField(TextView labelView){
        showLabelHideInput(labelView);
        resetLabel(labelView);
        clearText((EditText)linkedInputs.get(Integer.valueOf(labelView.getId())));
    }



    /**
     * Half opacity marks the label as an unpicked placeholder; picks set it back to 1.0. The
     * linked typed input is hidden, so the view must be a key of linkedInputs.
     */
    private void showLabelHideInput(View labelView){
        labelView.setVisibility(View.VISIBLE);
        labelView.setAlpha(0.5F);
        linkedInputs.get(Integer.valueOf(labelView.getId())).setVisibility(View.GONE);

    }



    /**
     * Resolves the stored value to a SearchItem through the view's tag, shows its label at full
     * opacity and records it as the selection, so validation and submission treat it like a user
     * pick.
     */
    private void setSelectedValue(View labelView,String valueToSearch) {

        RegistrationActivity.SearchItem selectedItem;
        TextView labelViewText=(TextView)labelView;
        selectedItem=BaseFormFragment.getSearchItem(getContext(),(String)labelView.getTag(),valueToSearch);

        labelViewText.setText(selectedItem.label);
        labelViewText.setAlpha(1.0F);
        selectedOptions.put(labelView.getId(),selectedItem);
    }


    /**
     * Reads the stored value under countryView's tag, the address country field, not the
     * country-living-in label. A non-null, non-empty value sends onCreateView down the restore
     * path.
     */
    private boolean hasSavedCountry(){
        boolean hasValue=false;
        String countryStored = getStoredValue(LocalDataStore.getInstance(getContext()).getUserData(), countryView);
        if(countryStored!=null && !countryStored.isEmpty())
            hasValue=true;

        return hasValue;
    }


    /**
     * A missing key and a null value both count as unselected.
     */
    private boolean isUnselected(TextView labelView){
        return selectedOptions.get(labelView.getId())==null;
    }


    /**
     * The view's tag is the parameter key; the typed text is sent as is, even when empty.
     */
    private void putInputValue(HashMap<String, String> params,EditText input){
        String tag=getViewTag(input);
        String value=getInputText(input);
        params.put(tag, value);
    }

    /**
     * Sends an empty string when nothing is picked, because getSelectedValue returns "" in that
     * case.
     */
    private void putSelectedValue(HashMap<String, String> params, TextView labelView){
        String tag=getViewTag(labelView);
        String value=getSelectedValue(labelView);
        params.put(tag,value);
    }


    /**
     * Fields are checked in screen order and the first missing one stops validation with a toast.
     * District and city pass if either an option is picked or text is typed. A landline hidden for a
     * verified contact is not asked for. Fields not checked here are submitted as they are, possibly
     * empty.
     */
    private boolean validateForm() {
        if(isUnselected(countryLivingInView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_country_living_in));
            return false;
        }

        if(isUnselected(nativeStateView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_native_state));
            return false;
        }

        if(isUnselected(nativeDistrictView)&&isEmpty(nativeDistrictInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_native_district));
            return false;
        }

        if(isUnselected(nativeCityView)&&isEmpty(nativeCityInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_native_city));
            return false;
        }
        // The visibility check is what lets a verified contact, whose landline is hidden by
        // hideVerifiedContactFields, pass this step.
        if(isEmpty(landlinePhoneInput)&&landlinePhoneInput.getVisibility()==View.VISIBLE){
            showToast(getString(R.string.reg_frag_2_toast_set_user_landline_phone));
            // Focus is moved only for the landline; the other failures show a toast alone.
            landlinePhoneInput.requestFocus();
            return false;
        }
        // Unlike the landline, this check ignores visibility; a hidden mobile field passes only if
        // initMobileNo filled it from stored user data.
        if(isEmpty(mobileNoInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_mobile_no));
            return false;
        }
        if(isUnselected(mobileCodeView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_mobile_code));
            return false;
        }
        if(isUnselected(preferredPhoneView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_preferred_phone));
            return false;
        }
        if(isEmpty(contactPersonInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_contact_person));
            return false;
        }
        if(isEmpty(address1Input)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_address1));
            return false;
        }
        if(isEmpty(cityInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_city));
            return false;
        }
        if(isEmpty(stateInput)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_state));
            return false;
        }
        if(isUnselected(countryView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_country));
            return false;
        }
        if(isUnselected(familyStatusView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_family_status));
            return false;
        }

        if(isUnselected(religiousInterestView)){
            showToast(getString(R.string.reg_frag_2_toast_set_user_religious_interest));
            return false;
        }
        return true;
    }


    /**
     * Only the exact stored status "1" hides the phone labels and inputs; null or any other value
     * leaves them shown. The hidden inputs stay in formViews, so their contents are still
     * submitted.
     */
    private void hideVerifiedContactFields(){
        String contactVerifyStatus= SearchFragment.getUserDataField(getContext(),"user_contact_verifi_status");
            if(contactVerifyStatus!=null){
                    if(contactVerifyStatus.equals("1")){
                        landlineLabelView.setVisibility(View.GONE);
                        landlinePhoneInput.setVisibility(View.GONE);
                        mobileNoLabelView.setVisibility(View.GONE);
                        mobileNoInput.setVisibility(View.GONE);
                    }
            }
    }




    /**
     * Shared result handler for location loads. A non-empty result on country-living-in preselects
     * India and requests its states. That state load uses this handler too, so it preselects the
     * default state and requests districts, cascading down to district without user input. A state
     * list the user's pick asks for has no handler, so nothing is preselected for it. An empty
     * result shows the typed input of district and city; country and state have none and stay.
     */
    private BaseFormFragment.DataSetListener createOptionCallback(final View view){
        return  new BaseFormFragment.DataSetListener() {
            @Override
            public void onLoaded(String resultStr) {
                if(isNonEmpty(resultStr)){
                    view.setAlpha(1.0F);
                    // Example: the country load returns a non-empty list, so "India" is recorded
                    // with both label and value "India", then states for "India" are requested
                    // with a callback for nativeStateView.
                    if(view.getId()==R.id.textViewUserCountryLivingIn){
                        RegistrationActivity.SearchItem selectedItem= new RegistrationActivity.SearchItem("India","India");
                        selectedOptions.put(R.id.textViewUserCountryLivingIn,selectedItem);
                        countryLivingInView.setText(selectedItem.label);
                        BaseFormFragment.SearchRequest stateRequest=stateRequest(selectedItem.label);//Send country name
                        loadDataSet(stateRequest,false,false);//Get state values
                    }else if(view.getId()==R.id.textViewUserNativeState){
                        // The default state from AppSettings serves as both label and value, and
                        // its name is the parent for the district query.
                        String defaultStateName = AppSettings.getDefaultState();
                        RegistrationActivity.SearchItem selectedItem= new RegistrationActivity.SearchItem(defaultStateName,defaultStateName);
                        selectedOptions.put(R.id.textViewUserNativeState,selectedItem);
                        nativeStateView.setText(selectedItem.label);
                        BaseFormFragment.SearchRequest districtRequest = districtRequest(defaultStateName);//Send state name
                        loadDataSet(districtRequest,false,false);//Get District values
                    }
                }else if(linkedInputs.containsKey(Integer.valueOf(view.getId()))){
                    view.setVisibility(View.GONE);
                    linkedInputs.get(Integer.valueOf(view.getId())).setVisibility(View.VISIBLE);
                    // With no districts there is nothing to request cities by, so the city field
                    // is switched to typed input as well.
                    if(view.getId()==R.id.textViewUserNativeDistrict){
                        nativeCityView.setVisibility(View.GONE);
                        linkedInputs.get(Integer.valueOf(nativeCityView.getId())).setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }




    /**
     * Walks formViews in order and puts one tag-to-value entry per view; null entries are logged
     * and skipped rather than stopping the request.
     */
    private ApiRequest buildFormRequest(){
        HashMap<String,String> data=new HashMap<String,String>();
        for(int i = 0; i< formViews.length; i++) {

            if (formViews[i]==null){
                AppLogger.error("matrimony:","RegistrationFragment2 error at "+i);
                continue;
            }


           // For district and city the picked value wins; if none is picked (getSelectedValue
           // gives ""), the typed text is sent under the input's own tag. Example: an empty
           // district list showed the input, the user typed a name, so that text is submitted.
           if(formViews[i].getId()==R.id.textViewUserNativeDistrict){
                String districtFieldValue=getSelectedValue(nativeDistrictView);
               if(districtFieldValue.isEmpty()){
                   //static part
                   putInputValue(data,nativeDistrictInput);
               }else{
                   //dynamic part
                   putSelectedValue(data,nativeDistrictView);
               }
            }else if(formViews[i].getId()==R.id.textViewUserNativeCity){
               String cityFieldValue=getSelectedValue(nativeCityView);
               if(cityFieldValue.isEmpty()){
                   //static part
                   putInputValue(data,nativeCityInput);
               }else{
                   //dynamic part
                   putSelectedValue(data,nativeCityView);
               }
           }else {
                // EditText is a subclass of TextView, so it must be tested first; the other order
                // would send typed fields through the selection path and lose their text.
                if (formViews[i] instanceof EditText) {
                    putInputValue(data, (EditText) formViews[i]);
                } else if (formViews[i] instanceof TextView) {
                    putSelectedValue(data, (TextView) formViews[i]);
                } else {
                    // Reached only if formViews holds a view that is not a TextView.
                    throw new RuntimeException("RegistrationFragment2 Unhandled condition");
                }
            }
        }
        // Base and extra parameters are added after all field entries have been put.
        addBaseParams(data);
        addExtraParams(data);
        ApiRequest request = new ApiRequest(getFormType(),"",data);
        return  request;
    }



    /**
     * A missing or null selection throws inside the try and leaves the result as ""; a selected
     * item with a null value returns null.
     */
    private String getSelectedValue(TextView labelView){
        String fieldValueStored="";
        try{
            RegistrationActivity.SearchItem item=selectedOptions.get(labelView.getId());
            fieldValueStored=item.value;
        }catch(Exception e){

        }

        return fieldValueStored;
    }


    private String getInputText(EditText field) {
        return field.getText().toString();
    }


    /**
     * Tags must be Strings, since the cast fails otherwise; they serve as request parameter keys
     * and as stored-data keys.
     */
    private String getViewTag(View view) {
        String key=(String)view.getTag();
        return key;
    }


    /**
     * Identifies this step as form type 2 in the built ApiRequest.
     */
    @Override
    protected int getFormType() {
        return 2;
    }


    /**
     * All location lookups share this endpoint and differ only by the "typ" parameter and the
     * parent name; request.view tells the loader which field the result is for.
     */
    private BaseFormFragment.SearchRequest newLocationRequest(View view){
        BaseFormFragment.SearchRequest request=new BaseFormFragment.SearchRequest();
        request.view=view;
        request.url="getx_location.php";
        return request;
    }


    //Get the stored native state
    private String savedNativeState(){
        // Looks up the value stored under nativeStateView's tag, used as the parent for the
        // restore-time district query.
        String userData= LocalDataStore.getInstance(getContext()).getUserData();
        String nativeStateStored=getStoredValue(userData, nativeStateView);
        return nativeStateStored;
    }

    /**
     * The only location query without a parent name; its callback starts the preselect chain down
     * to districts.
     */
    private BaseFormFragment.SearchRequest countryRequest(){
        BaseFormFragment.SearchRequest request=newLocationRequest(countryLivingInView);
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("typ", "country");
        params.put("all", "1");
        request.params=params;
        request.listener=createOptionCallback(countryLivingInView);
        return request;
    }


    /**
     * Cities are queried by the district's label, the name shown to the user, not by its value.
     */
    private BaseFormFragment.SearchRequest cityRequest(String districtName){
        BaseFormFragment.SearchRequest request=newLocationRequest(nativeCityView);
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("typ", "city");
        params.put("dname", districtName);
        request.params=params;
        request.listener=createOptionCallback(nativeCityView);
        return request;
    }


    /**
     * Carries createOptionCallback, so an empty result switches district and city to their typed
     * inputs.
     */
    private BaseFormFragment.SearchRequest districtRequest(String stateName){
        BaseFormFragment.SearchRequest request=newLocationRequest(nativeDistrictView);
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("typ", "district");
        params.put("sname", stateName);
        request.params=params;
        request.listener=createOptionCallback(nativeDistrictView);
        return request;
    }

    /**
     * Same district query as districtRequest, but the callback preselects nothing. It only records
     * whether districts exist and then fills the form. Example: the saved state returns districts,
     * so useEditTextFields becomes false and district and city are restored as picks through
     * setSelectedValue.
     */
    private BaseFormFragment.SearchRequest districtRequestWithRefresh(String stateName){
        BaseFormFragment.SearchRequest request=newLocationRequest(nativeDistrictView);
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("typ", "district");
        params.put("sname", stateName);
        request.params=params;
        request.listener=new BaseFormFragment.DataSetListener(){
            @Override
            public void onLoaded(String resultStr) {
                if(isNonEmpty(resultStr)){
                    useEditTextFields=false;
                }else {
                    useEditTextFields=true;
                }
                populateFormFromDb();
            }
        };
        return request;
    }


    /**
     * Queried by the country label; callers that should not preselect a state set the listener to
     * null after building this.
     */
    private BaseFormFragment.SearchRequest stateRequest(String countryName){
        BaseFormFragment.SearchRequest request=newLocationRequest(nativeStateView);
        HashMap<String,String> params=new HashMap<String,String>();
        params.put("typ", "state");
        params.put("cname", countryName);
        request.params=params;
        request.listener=createOptionCallback(nativeStateView);
        return request;
    }



    /**
     * The order here is both submission and restore order. Both phone inputs are included even
     * when hideVerifiedContactFields hides them.
     */
    private void initFormViews(){
        formViews=new View[]{
                countryLivingInView,
                nativeStateView,
                nativeDistrictView,
                nativeCityView,
                landlinePhoneInput,
                mobileNoInput,
                mobileCodeView,
                preferredPhoneView,
                contactPersonInput,
                relationshipInput,
                address1Input,
                address2Input,
                cityInput,
                stateInput,
                countryView,
                familyTypeView,
                familyStatusView,
                religiousInterestView,
                fathersOccupationInput,
                mothersOccupationInput,
                brothersView,
                brothersMarriedView,
                sistersView,
                sistersMarriedView,
                aboutFamilyInput
        };
    }

    /**
     * Values are read by each view's tag from the stored user data; null or empty values leave the
     * field untouched.
     */
    private void populateFormFromDb(){
        String userData= LocalDataStore.getInstance(getContext()).getUserData();
        for(int i=0;i<formViews.length;i++){

            View formView = formViews[i];
            String storedValue=getStoredValue(userData, formView);
            AppLogger.debug("matrimony:","RegistrationFragment2 value:"+storedValue+" for tag:"+formView.getTag());
            if((storedValue!=null) && !storedValue.isEmpty()) {
                    // District and city come before the generic checks because their value can
                    // land in either the label or its typed input, depending on useEditTextFields.
                    if (linkedInputs.containsKey(Integer.valueOf(formView.getId()))) {
                        if (useEditTextFields) {
                            Log.d("RegistrationFragment2", "initFormFieldsFromDb: editText");
                            //static section
                            ((EditText) linkedInputs.get(Integer.valueOf(formView.getId()))).setText(storedValue);
                            linkedInputs.get(Integer.valueOf(formView.getId())).setVisibility(View.VISIBLE);
                            formView.setVisibility(View.GONE);
                        } else {
                            //dynamic section for labelview
                            Log.d("RegistrationFragment2", "initFormFieldsFromDb: textview");
                            setSelectedValue(formView, storedValue);
                        }
                    } else if (formView instanceof EditText) {
                        ((EditText) formView).setText(storedValue);
                    } else if (formView instanceof TextView) {
                        // Plain TextView fields are resolved to a SearchItem so they count as
                        // selected for validation and submission.
                        setSelectedValue(formView, storedValue);
                    }
                }
        }//for

    }





    /**
     * Prefills the mobile number from stored user data, so it is set even when the field is hidden
     * for a verified contact.
     */
    private void initMobileNo(){
        String mobileNo=SearchFragment.getUserDataField(getContext(),"user_mobile_no");
        mobileNoInput.setText(mobileNo);
    }



    /**
     * Only these four labels can be reset by resetLabel and resetDependentField; any other view
     * would fail the resource lookup.
     */
    private void initLabelResIds(){
        labelResIds.put(countryLivingInView,R.string.reg_frag_2_label_user_native_state);
        labelResIds.put(nativeStateView,R.string.reg_frag_2_label_user_native_state);
        labelResIds.put(nativeCityView, R.string.reg_frag_2_label_user_native_city);
        labelResIds.put(nativeDistrictView,R.string.reg_frag_2_label_user_native_district);

    }

    /**
     * Only district and city get a typed fallback; country and state stay as option labels even
     * when their lists are empty.
     */
    private void initLinkedInputs(){
        linkedInputs=new HashMap<Integer,View>();
        linkedInputs.put(R.id.textViewUserNativeDistrict,nativeDistrictInput);
        linkedInputs.put(R.id.textViewUserNativeCity,nativeCityInput);

    }




    /**
     * Only the married-count fields build options here, filtered by filterOptions using the
     * current text of the brothers or sisters count field; every other field gets an empty list.
     */
    @Override
    protected ArrayList<RegistrationActivity.SearchItem> getSearchableOptions(View labelView){
        int labelViewId=labelView.getId();
        ArrayList<RegistrationActivity.SearchItem> options=new ArrayList<RegistrationActivity.SearchItem>();
        if(labelViewId==R.id.textViewUserBrothersMarried){
            String value=brothersView.getText().toString();
             options=filterOptions(value);
        }else if(labelViewId==R.id.textViewUserSistersMarried){
            String value=sistersView.getText().toString();
            AppLogger.debug("matrimony:","RegistrationFragment2 getSearchableListForView() "+"textViewUserSistersMarried ");
             options=filterOptions(value);
        }
        return options;
    }




    @Override
    protected void onOptionsLoaded(ArrayList<RegistrationActivity.SearchItem> searchableOptions){
        // Fresh and cached option lists are shown the same way.
        searchDialog.showItems(1,searchableOptions);
    }

    @Override
    protected void onCachedOptionsLoaded(ArrayList<RegistrationActivity.SearchItem> searchableOptions) {
        searchDialog.showItems(1,searchableOptions);
    }

    @Override
    protected void onSubmit() {
        // The keyboard is hidden before validating; a failed check leaves its toast and nothing is
        // sent to formListener.
        hideKeyboard();
        //validate
        boolean isValid=validateForm();
        if(!isValid)
            return;
        ApiRequest apiRequest = buildFormRequest();
        formListener.submitRequest(apiRequest);
    }



    @Override
    protected void onFieldClick(View labelView) {

            int labelViewId=labelView.getId();
            // Stored before any early return so a later dialog pick is applied to this field.
            currentView=labelView;

            // Fields without a selectedOptions key open nothing.
            if(selectedOptions.containsKey(labelViewId)){
                if (labelViewId==R.id.textViewUserBrothersMarried||
                        labelViewId==R.id.textViewUserSistersMarried
                           ) {
                    // Married-count fields load their options through MarriedOptionTask, which
                    // works from the related count field via getSearchableOptions.
                    BaseFormFragment.MarriedOptionTask optionTask=new BaseFormFragment.MarriedOptionTask();
                    optionTask.execute(labelView);

                } else {
                    String tagStr=(String)labelView.getTag();
                    // Location fields need the level above picked first; each missing parent stops
                    // with a toast naming it. Country-living-in has no parent check.
                    if(dependentViews.contains(labelView)){

                        //Dependent view check condition
                        if(labelViewId==R.id.textViewUserNativeState&&selectedOptions.get(countryLivingInView.getId())==null){
                            showToast(getString(R.string.reg_frag_2_label_user_country));
                            return;
                        }
                        if(labelViewId==R.id.textViewUserNativeDistrict&&selectedOptions.get(nativeStateView.getId())==null){
                            showToast(getString(R.string.reg_frag_2_label_user_state));
                            return;
                        }

                        if(labelViewId==R.id.textViewUserNativeCity&&selectedOptions.get(nativeDistrictView.getId())==null){
                            showToast(getString(R.string.reg_frag_2_label_user_native_district));
                            return;
                        }

                        // A cached value under the field's tag is loaded locally through
                        // MotherTongueLoadTask; with none, the list is fetched for the picked
                        // parent's label.
                        String resultStr= LocalDataStore.getInstance(getContext()).getValue(tagStr);
                        if(resultStr==null){
                            BaseFormFragment.SearchRequest request=null;
                            if(labelViewId==R.id.textViewUserNativeState){
                                request=stateRequest(selectedOptions.get(R.id.textViewUserCountryLivingIn).label);
                                // The listener is cleared so a state list the user opens is not
                                // auto-preselected.
                                request.listener=null;
                                //Load states of the selected country
                                loadDataSet(request,true,true);
                            }else if(labelViewId==R.id.textViewUserNativeDistrict) {
                                // District keeps createOptionCallback, so an empty result switches
                                // district and city to typed inputs.
                                request=districtRequest(selectedOptions.get(R.id.textViewUserNativeState).label);
                                //Load districts of the selected state
                                loadDataSet(request,true,true);
                            }else if(labelViewId==R.id.textViewUserNativeCity) {
                                request=cityRequest(selectedOptions.get(R.id.textViewUserNativeDistrict).label);
                                //Load cities of the selected district
                                loadDataSet(request,true,true);
                            }
                        }else{
                            MotherTongueLoadTask task = new MotherTongueLoadTask();
                            task.execute(new String[]{tagStr});
                        }



                    }else{
                        // Non-location option fields load their choices by tag through
                        // FieldOptionsTask.
                        FieldOptionsTask cityLoadTask=new FieldOptionsTask();
                        cityLoadTask.execute(new String[]{(String)labelView.getTag()});
                    }

                }
            }
    }





    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    @Override
    public void onSingleItemSelected(int position,RegistrationActivity.SearchItem item) {

        // currentView must be an option label set by onFieldClick; the pick's label is shown and
        // the item recorded as its selection.
        int viewId=currentView.getId();
        TextView view=(TextView)currentView;
        view.setText(item.label);
        selectedOptions.put(viewId,item);

        if(viewId==R.id.textViewUserCountryLivingIn){
            BaseFormFragment.SearchRequest stateRequest=stateRequest(item.label);//Send country name
            // No listener, so the new state list is shown to the user rather than preselected.
            stateRequest.listener=null;
            loadDataSet(stateRequest,true,false);
            // State is reset with resetLabel only, since it has no linkedInputs entry and
            // resetDependentField would fail on it; district and city also get their typed inputs
            // cleared and hidden.
            resetLabel(nativeStateView);
            resetDependentField(nativeCityView);
            resetDependentField(nativeDistrictView);
        }else if(viewId==R.id.textViewUserNativeState){
            BaseFormFragment.SearchRequest districtRequest=districtRequest(item.label);
            // A new state invalidates district and city, so both are reset while the district list
            // for the new state loads.
            loadDataSet(districtRequest, true, false);
            resetDependentField(nativeCityView);
            resetDependentField(nativeDistrictView);

        }else if(viewId==R.id.textViewUserNativeDistrict){
            BaseFormFragment.SearchRequest cityRequest=cityRequest(item.label);
            loadDataSet(cityRequest, true, false);
            // Only city depends on district, so it alone is reset.
            resetDependentField(nativeCityView);

        }else if(viewId==R.id.textViewUserBrothers){
            // A new brothers count invalidates the married count, which is filtered by it, so the
            // label is reset to its placeholder at full opacity and the pick is cleared.
            brothersMarriedView.setAlpha(1.0F);
            brothersMarriedView.setText(R.string.reg_frag_2_label_user_brothers_married);
            selectedOptions.put(R.id.textViewUserBrothersMarried,null);
        }else if(viewId==R.id.textViewUserSisters){
            // Same reset as for brothers, applied to the sisters' married count.
            sistersMarriedView.setAlpha(1.0F);
            sistersMarriedView.setText(R.string.reg_frag_2_label_user_sisters_married);
            selectedOptions.put(R.id.textViewUserSistersMarried,null);
        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout= inflater.inflate(R.layout.registration_fragment_2, container, false);
        countryLivingInView=(TextView)rootLayout.findViewById(R.id.textViewUserCountryLivingIn);
        nativeStateView=(TextView)rootLayout.findViewById(R.id.textViewUserNativeState);

        nativeDistrictView=(TextView)rootLayout.findViewById(R.id.textViewUserNativeDistrict);
        nativeDistrictInput=(EditText)rootLayout.findViewById(R.id.editTextUserNativeDistrict);

        nativeCityView=(TextView)rootLayout.findViewById(R.id.textViewUserNativeCity);
        nativeCityInput=(EditText)rootLayout.findViewById(R.id.editTextUserNativeCity);

        landlineLabelView=(TextView)rootLayout.findViewById(R.id.editTextUserLandlinePhoneLabel);
        landlinePhoneInput=(EditText)rootLayout.findViewById(R.id.editTextUserLandlinePhone);
        mobileNoLabelView=(TextView)rootLayout.findViewById(R.id.editTextUserMobileNoLabel);
        mobileNoInput=(EditText)rootLayout.findViewById(R.id.editTextUserMobileNo);
        mobileCodeView=(TextView)rootLayout.findViewById(R.id.textViewUserMobileCode);
        preferredPhoneView=(TextView)rootLayout.findViewById(R.id.textViewUserPreferredPhone);
        contactPersonInput=(EditText)rootLayout.findViewById(R.id.editTextUserContactPerson);
        relationshipInput=(EditText)rootLayout.findViewById(R.id.editTextUserRelationshipWithUser);
        address1Input=(EditText)rootLayout.findViewById(R.id.editTextUserAddress1);
        address2Input=(EditText)rootLayout.findViewById(R.id.editTextUserAddress2);
        cityInput=(EditText)rootLayout.findViewById(R.id.editTextUserCity);
        stateInput=(EditText)rootLayout.findViewById(R.id.editTextUserState);
        countryView=(TextView)rootLayout.findViewById(R.id.textViewUserCountry);
        familyTypeView=(TextView)rootLayout.findViewById(R.id.textViewUserFamilyType);
        familyStatusView=(TextView)rootLayout.findViewById(R.id.textViewUserFamilyStatus);
        religiousInterestView=(TextView)rootLayout.findViewById(R.id.textViewUserReligiousInterest);
        fathersOccupationInput=(EditText)rootLayout.findViewById(R.id.editTextUserFathersOccupation);
        mothersOccupationInput=(EditText)rootLayout.findViewById(R.id.editTextUserMothersOccupation);
        brothersView=(TextView)rootLayout.findViewById(R.id.textViewUserBrothers);
        brothersMarriedView =(TextView)rootLayout.findViewById(R.id.textViewUserBrothersMarried);
        sistersView=(TextView)rootLayout.findViewById(R.id.textViewUserSisters);
        sistersMarriedView=(TextView)rootLayout.findViewById(R.id.textViewUserSistersMarried);
        aboutFamilyInput=(EditText)rootLayout.findViewById(R.id.editTextUserAboutFamily);
        // Only option fields get the click listener; text inputs are edited in place.
        countryLivingInView.setOnClickListener(fieldClickListener);
        nativeStateView.setOnClickListener(fieldClickListener);
        nativeDistrictView.setOnClickListener(fieldClickListener);
        nativeCityView.setOnClickListener(fieldClickListener);
        mobileCodeView.setOnClickListener(fieldClickListener);
        preferredPhoneView.setOnClickListener(fieldClickListener);
        countryView.setOnClickListener(fieldClickListener);
        familyTypeView.setOnClickListener(fieldClickListener);
        familyStatusView.setOnClickListener(fieldClickListener);
        religiousInterestView.setOnClickListener(fieldClickListener);
        brothersView.setOnClickListener(fieldClickListener);
        brothersMarriedView.setOnClickListener(fieldClickListener);
        sistersView.setOnClickListener(fieldClickListener);
        sistersMarriedView.setOnClickListener(fieldClickListener);

        submitButton=(Button)rootLayout.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(submitClickListener);
        // Order matters: these maps and lists hold view objects, so they must be built after all
        // findViewById calls and before any load callback can use them.
        initSelectedOptions();
        initLinkedInputs();
        initLabelResIds();
        initDependentViews();
        initFormViews();
        initMobileNo();

        // A stored country means earlier data exists, so the form is restored; otherwise the
        // defaults below are set and the location chain starts.
        if(hasSavedCountry()){
            loadDistrictsForSavedState();
        }else {
            loadDataSet(countryRequest(),false,false);
            //Initialize preferred phone
            RegistrationActivity.SearchItem mobileNumberItem = new RegistrationActivity.SearchItem("Mobile Number", "Mobile Number");
            // The preferred phone defaults to "Mobile Number" as both label and value.
            selectedOptions.put(R.id.textViewUserPreferredPhone, mobileNumberItem);
            preferredPhoneView.setText(mobileNumberItem.value);
            //Initialize mobile code
            String storedMobileCode= SearchFragment.getUserDataField(getContext(),"user_mobile_code");
            ArrayList<RegistrationActivity.SearchItem> mobileCodeList= CountryCodeLoader.load(getContext(),"user_mobile_code");
            RegistrationActivity.SearchItem searchItem=null;
            AppLogger.debug("matrimony:","items"+mobileCodeList);
            //Find the stored mobile code in the list
            for(RegistrationActivity.SearchItem item: mobileCodeList){
                if(item.value.equals(storedMobileCode)){
                    AppLogger.debug("matrimony:","temp"+item);
                    searchItem=item;
                }
            }

            // A stored code missing from the loaded list is still kept, with the raw code as both
            // label and value.
            if(searchItem==null){
                searchItem=new RegistrationActivity.SearchItem(storedMobileCode,storedMobileCode);
            }
            selectedOptions.put(R.id.textViewUserMobileCode, searchItem);
            mobileCodeView.setText(searchItem.label);

        }




        // Runs on both paths, after the defaults, so verified users never see the phone fields.
        hideVerifiedContactFields();
        return rootLayout;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }





}
