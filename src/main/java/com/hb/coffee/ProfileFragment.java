/*
 * Shows the signed-in user's profile inside HomeActivity and, for local-login users, lets them
 * edit it. With a local login and a network connection, field definitions are fetched from
 * AteaFacilityServer on a worker thread, put in a fixed order by resetFields, and built into a
 * dynamic form of tagged EditTexts. Every other case shows a static, read-only form filled from
 * the Coffee application object. The menu button, or the "OnProfileFragmentBackpressed" broadcast,
 * submits the dynamic form: isFormValid checks it, onMenuClick builds a parameter string, and
 * saveProfile posts it. On success storeValues copies the entries back into Coffee and the default
 * SharedPreferences.
 */
package com.hb.coffee;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hb.coffee.db.LocalStorage;
import com.hb.coffee.model.Company;
import com.hb.coffee.model.Field;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.Profile;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    private View loadingLayout;
    private LinearLayout lnrFormStatic;
    private LinearLayout lnrFormDynamic;

    private EditText edtUserName;
    private EditText edtName;
    private EditText edtPassword;
    private EditText edtFirma;
    private EditText edtSalary;
    private EditText edtDepartment;
    private EditText edtJobTitle;
    private EditText edtEmail;
    private EditText edtMobile;
    private EditText edtLocation;

    private View viewName;
    private View viewEmail;
    private View viewJobTitle;
    private View viewFirma;
    private View viewMobile;
    private View viewUsername;
    private View viewDepartment;
    private View viewPassword;
    private View viewSalary;

    /**
     * Read from LocalStorage in initComponent; its location id is the one sent as iLocationId and
     * used to look up the displayed address.
     */
    private Profile profile;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Coffee coffee;
    
    /**
     * Mirrors the "isLoginLocal" preference read in initialSetUp; it chooses between the editable
     * dynamic form and the read-only static form, and decides what the menu button does.
     */
    private boolean isLocalLogin = false;
    /**
     * Only assigned at its declaration in this class; initLayoutDefaults and the success branch of
     * saveProfile(String) read it.
     */
    private boolean isLoginWithAxcess = false;
    private String selectedLocationId = null;

    private List<Company> companies;
    private List<Location> locations;
    /**
     * Server field list from getProfileFieldDetails; resetFields drains it, so after createLayout
     * it is empty and the ordered copy lives in resetFieldList.
     */
    private List<Field> fields;

    /**
     * Ordered, null-free copy of the server fields; its index j must line up with the j-th
     * EditText child of lnrFormDynamic, because onMenuClick pairs them that way.
     */
    List<Field> resetFieldList = null;
    /**
     * Slots 0 to 9 hold the known field names in display order; slots from 10 upward hold unknown
     * names in arrival order.
     */
    Field[] resetFieldArray = null;

    /**
     * Next free slot for unknown field names in resetFieldArray; resetFields sets it back to 10
     * before each ordering pass.
     */
    int extra = 10;

    private Handler handler = new Handler();
    /**
     * Registered in onResume and unregistered in onStop, so a back press on the profile screen is
     * only handled while the fragment is in the foreground.
     */
    private BroadcastReceiver onbackclicked = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting to the handler defers onMenuClick until after onReceive returns, so the
            // validation dialogs and the network start happen as a separate main-loop message.
            handler.post(new Runnable() {
                public void run() {
                    onMenuClick();
                }
            });
        }
    };

    /**
     * Inflates the profile layout and hands it to initComponent, which fills or builds the form
     * before the view is returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container,
                false);
        rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
        initComponent(rootView);
        return rootView;

    }

    /**
     * Order matters: initialSetUp supplies coffee, which the database lookups below need, and
     * setReferences binds the views that profileSetUp shows, hides or fills.
     */
    private void initComponent(View rootView) {
        initialSetUp();
        setReferences(rootView);
        setClickEvents(rootView);

        // read the profile obj from local
        profile = LocalStorage.getInstance(ProfileFragment.this.getActivity())
                .getUserInfo();

        // Profile is used here without a null check, so LocalStorage must already hold the user
        // info when this screen opens.
        selectedLocationId = profile.getLocationId();
        // fetch all locations from DB
        locations = coffee.getMySQLiteHelper(getActivity())
                .fetchAllLocations();
        // fetch all companies from DB

        companies = coffee.getMySQLiteHelper(getActivity())
                .fetchAllFirms();
        // Locations must be loaded before this call, because the non-local path reaches
        // getFullAddress through setValues.
        profileSetUp();
    }

    /**
     * Gets the Coffee application object, hides the cart in HomeActivity, and reads the login
     * mode. The host activity must be a HomeActivity, or the cast fails.
     */
    private void initialSetUp() {
        coffee = ((Coffee) ProfileFragment.this.getActivity()
                .getApplication());
        ((HomeActivity) ProfileFragment.this.getActivity()).hideCart();
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        editor = sharedPreferences.edit();
        // A missing "isLoginLocal" preference counts as false, which gives the static read-only
        // form.
        isLocalLogin = sharedPreferences.getBoolean("isLoginLocal", false);

    }

    /**
     * Binds the static form's EditTexts and their separator views, and also the two containers
     * that profileSetUp switches between.
     */
    private void setReferences(View rootView) {
        lnrFormStatic = (LinearLayout) rootView.findViewById(R.id.lnrFormStatic);
        lnrFormDynamic = (LinearLayout) rootView.findViewById(R.id.lnrFormDynamic);
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        edtUserName = (EditText) rootView.findViewById(R.id.edtUserName);
        edtName = (EditText) rootView.findViewById(R.id.edtName);
        edtPassword = (EditText) rootView.findViewById(R.id.edtPassword);
        edtFirma = (EditText) rootView.findViewById(R.id.edtFirma);
        edtSalary = (EditText) rootView.findViewById(R.id.edtSalary);
        edtDepartment = (EditText) rootView.findViewById(R.id.edtDepartment);
        edtJobTitle = (EditText) rootView.findViewById(R.id.edtJobTitle);
        edtEmail = (EditText) rootView.findViewById(R.id.edtEmail);
        edtMobile = (EditText) rootView.findViewById(R.id.edtMobileNumber);
        edtLocation = (EditText) rootView.findViewById(R.id.edtLocation);

        viewName = rootView.findViewById(R.id.viewName);
        viewEmail = rootView.findViewById(R.id.viewEmail);
        viewJobTitle = rootView.findViewById(R.id.viewJobTitle);
        viewFirma = rootView.findViewById(R.id.viewFirma);
        viewMobile = rootView.findViewById(R.id.viewMobileNumber);
        viewUsername = rootView.findViewById(R.id.viewUsername);
        viewDepartment = rootView.findViewById(R.id.viewDepartment);
        viewPassword = rootView.findViewById(R.id.viewPassword);
        viewSalary = rootView.findViewById(R.id.viewSalary);

        initLayoutDefaults();

    }

    private void setClickEvents(View rootView) {
        rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
    }

    /**
     * Picks one of three paths. A local login with a network fetches fields and builds the dynamic
     * form. A local login offline only disables the static fields. Any other login shows the
     * static form read-only, without the password, company and salary rows, and fills in the
     * cached values.
     */
    private void profileSetUp() {


        if (isLocalLogin) {
            // FOR LOCAL LOGIN
            if (CommonUtil.isNetworkConnected(getActivity())) {
                //FETCH DYNAMIC FIELDS FROM SERVER
                new Thread(new Runnable() {

                    // Runs off the main thread because getProfileFieldDetails performs a network
                    // call; the result goes into the shared fields list before the UI thread reads
                    // it.
                    public void run() {
                        fields = AteaFacilityServer.getProfileFieldDetails(coffee);

                        // The fragment may have been detached while the request was running; in
                        // that case getActivity returns null and the result is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // A null result, meaning the fetch failed, leaves the current
                                    // layout untouched instead of building an empty form.
                                    if (fields != null) {
                                        createLayout();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Offline local users get no dynamic form, only the static EditTexts locked
                // against input.
                setAllEditTextDisabled();
            }
        } else {
            // FOR NON-LOCAL LOGIN
            setAllEditTextDisabled();
            lnrFormStatic.setVisibility(View.VISIBLE);
            lnrFormDynamic.setVisibility(View.GONE);

            // Non-local users cannot change the password here, and company and salary are not
            // shown at all, so their rows and separators are removed from the layout.
            viewPassword.setVisibility(View.GONE);
            edtPassword.setVisibility(View.GONE);
            edtFirma.setVisibility(View.GONE);
            viewFirma.setVisibility(View.GONE);
            edtSalary.setVisibility(View.GONE);
            viewSalary.setVisibility(View.GONE);
            setValues();
        }

    }

    /**
     * Shows or hides the password row and its separator according to isLoginWithAxcess; it runs
     * from setReferences, before profileSetUp applies the login-specific visibility.
     */
    private void initLayoutDefaults() {

        if (isLoginWithAxcess) {
            viewPassword.setVisibility(View.VISIBLE);
            edtPassword.setVisibility(View.VISIBLE);
        } else {
            viewPassword.setVisibility(View.GONE);
            edtPassword.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected-fragment name stays set on Coffee until onDestroy clears it.
        coffee.setSelectedFragment("ProfileFragment");

        if (getActivity() != null) {
            // Registering on each resume pairs with the unregister in onStop, so every foreground
            // period has exactly one registration.
            getActivity()
                    .registerReceiver(onbackclicked,
                            new IntentFilter("OnProfileFragmentBackpressed"));
        }

    }

    @Override
    public void onStop() {
        // Uses the project's own Log wrapper with a fixed tag to trace the lifecycle.
        Log.e("Method", "onStop");
        super.onStop();
        if (getActivity() != null) {
            // Without this unregister, the activity would keep a receiver that points at a stopped
            // fragment.
            getActivity().unregisterReceiver(onbackclicked);

        }
    }

    @Override
    public void onDestroy() {
        Log.e("Method", "onDestroy");
        // Clears the name set in onResume, so Coffee no longer reports this fragment as selected.
        coffee.setSelectedFragment("");
        super.onDestroy();
    }




    /**
     * Fills the static form from the values cached on Coffee. Only non-empty values are written,
     * so an empty cached value leaves whatever the layout already shows.
     */
    private void setValues() {


        if (!TextUtils.isEmpty(coffee.getName()))
            edtName.setText(coffee.getName());
        if (!TextUtils.isEmpty(coffee.getEmail()))
            edtEmail.setText(coffee.getEmail());
        if (!TextUtils.isEmpty(coffee.getJobtitle()))
            edtJobTitle.setText(coffee.getJobtitle());
        if (!TextUtils.isEmpty(coffee.getCompanyName()))
            edtFirma.setText(coffee.getCompanyName());
        if (!TextUtils.isEmpty(coffee.getPhoneNumber()))
            edtMobile.setText(coffee.getPhoneNumber());
        if (!TextUtils.isEmpty(coffee.getUserName()))
            edtUserName.setText(coffee.getUserName());
        if (!TextUtils.isEmpty(coffee.getDepartment()))
            edtDepartment.setText(coffee.getDepartment());
        if (!TextUtils.isEmpty(coffee.getPassword()))
            edtPassword.setText(coffee.getPassword());
        if (!TextUtils.isEmpty(coffee.getSalaryNumber()))
            edtSalary.setText(coffee.getSalaryNumber());
        // getFullAddress maps the profile's location id to a location name; it returns an empty
        // string when no location matches, so the field is then left alone.
        if (!TextUtils.isEmpty(getFullAddress()))
            edtLocation.setText(getFullAddress());

        // Pressing Done on the password keyboard starts the password-only save; returning false
        // leaves the action unconsumed, so the default Done handling still runs.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveProfile();
                }
                return false;
            }
        });

    }

    /**
     * Must run on the UI thread; profileSetUp reaches it through runOnUiThread. It turns
     * resetFieldList into children of lnrFormDynamic, alternating an EditText with a separator
     * line, so with n fields there are 2n children before the last line is removed.
     */
    private void createLayout() {

        lnrFormStatic.setVisibility(View.GONE);
        lnrFormDynamic.setVisibility(View.VISIBLE);
        lnrFormDynamic.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        resetFields();

        for (int i = 0; i < resetFieldList.size(); i++) {

            Field field = resetFieldList.get(i);
            EditText editText = (EditText) inflater.inflate(R.layout.layout_edittext, null);
            // The tag holds the server field name; isFormValid, storeValues and onMenuClick
            // recognise fields only through this tag.
            editText.setTag(field.getName());
            editText.setSingleLine();
            editText.setTextColor(Color.rgb(109, 111, 111));
            editText.setHintTextColor(Color.rgb(194, 201, 205));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, CommonUtil.dpToPx(getActivity(), 50));
            editText.setBackgroundColor(Color.WHITE);
            editText.setLayoutParams(lp);

            // Sets the keyboard first: for some names it disables the field, and this must happen
            // before the value is filled in below.
            setKeyboardOptions(editText, field.getName());
            setLeftDrawable(editText, field.getName());
            editText.setCompoundDrawablePadding(CommonUtil.dpToPx(getActivity(), 10));
            // The server's value becomes the starting text and its placeholder becomes the hint;
            // isFormValid later uses that hint in its messages.
            editText.setText(field.getValue());
            editText.setHint(field.getPlaceHolder());
            lnrFormDynamic.addView(editText);

            View view = new View(getActivity());
            LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lpLine);
            view.setBackgroundResource(R.drawable.line);
            lnrFormDynamic.addView(view);
        }

        // drop the trailing separator line
        lnrFormDynamic.removeViewAt(lnrFormDynamic.getChildCount() - 1);
    }

    // orders the server fields into a fixed sequence, unknown fields go after the known ones
    private void resetFields() {
        // Sized so every server field fits, even if all of them are unknown. Example: three fields
        // named vEmail, vFoo and vInitial give a 13-slot array; vEmail goes to slot 1, vFoo to
        // slot 10 and vInitial to slot 0.
        resetFieldArray = new Field[10 + fields.size()];
        extra = 10;

        if (fields != null) {
            // There is no increment: setData always reads index 0 and then removes it, so the loop
            // runs until fields is empty. Each pass consumes exactly one field.
            for (int i = 0; fields.size() > 0; ) {
                setData(fields.get(i).getName(), i);
            }
            // Arrays.asList wraps the array in a fixed-size list, so it is copied into an
            // ArrayList before the empty slots are removed.
            resetFieldList = new ArrayList<Field>(Arrays.asList(resetFieldArray));
            if (resetFieldList != null && resetFieldList.size() > 0) {
                for (int i = 0; i < resetFieldList.size(); i++) {
                    // After a removal, i-- makes the loop check again the element that moved into
                    // the same index. In the example above the list ends as vInitial, vEmail,
                    // vFoo.
                    if (resetFieldList.get(i) == null) {
                        resetFieldList.remove(i--);
                    }
                }
            }
        }
    }

    /**
     * Places field i in the fixed slot for its name, or in the next overflow slot. Two fields with
     * the same known name land in the same slot, so the later one replaces the earlier. The field
     * is then removed from fields, which is what ends the loop in resetFields.
     */
    private void setData(String fieldName, int i) {
        switch (fieldName) {
            case "vInitial":
                resetFieldArray[0] = fields.get(i);
                break;
            case "vEmail":
                resetFieldArray[1] = fields.get(i);
                break;
            case "vJobTitle":
                resetFieldArray[2] = fields.get(i);
                break;
            case "vCompany":
                resetFieldArray[3] = fields.get(i);
                break;
            case "vMobile":
                resetFieldArray[4] = fields.get(i);
                break;
            case "vUserName":
                resetFieldArray[5] = fields.get(i);
                break;
            case "vDepartment":
                resetFieldArray[6] = fields.get(i);
                break;
            case "vPassword":
                resetFieldArray[7] = fields.get(i);
                break;
            case "vSalaryNumber":
                resetFieldArray[8] = fields.get(i);
                break;
            case "vLocation":
                resetFieldArray[9] = fields.get(i);
                break;
            default:
                resetFieldArray[extra++] = fields.get(i);
                break;
        }

        fields.remove(i);
    }

    /**
     * Picks the left icon for a row by its field name; unknown names get the user icon.
     */
    private void setLeftDrawable(EditText edt, String editTextType) {

        switch (editTextType) {
            case "vInitial":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email_user, 0, 0, 0);
                break;
            case "vDepartment":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_afdelings_nummer, 0, 0, 0);
                break;
            case "vUserName":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email_user, 0, 0, 0);
                break;
            case "vCompany":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_company, 0, 0, 0);
                break;
            case "vEmail":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email, 0, 0, 0);
                break;
            case "vPassword":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_password, 0, 0, 0);
                break;
            case "vMobile":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mobile, 0, 0, 0);
                break;
            case "vSalaryNumber":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_number, 0, 0, 0);
                break;
            case "vLocation":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location, 0, 0, 0);
                break;
            case "vJobTitle":
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email_user, 0, 0, 0);
                break;
            default:
                edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email_user, 0, 0, 0);
                break;
        }
    }

    /**
     * Every field starts with only the no-suggestions flag; the cases then change the input type
     * or make the field read-only. vInitial, vUserName, vEmail and vLocation get a null key
     * listener and are disabled, so their server values are sent back unchanged.
     */
    private void setKeyboardOptions(EditText edt, String editTextType) {
        edt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        switch (editTextType) {
            case "vInitial":
                edt.setKeyListener(null);
                edt.setEnabled(false);
                break;
            case "vUserName":
                edt.setKeyListener(null);
                edt.setEnabled(false);
                break;
            case "vEmail":
                edt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                edt.setKeyListener(null);
                edt.setEnabled(false);
                break;
            case "vPassword":
                // The password variation hides the typed text; it takes effect only together with
                // TYPE_CLASS_TEXT.
                edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "vMobile":
                edt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE);
                break;
            case "vLocation":
                edt.setKeyListener(null);
                edt.setEnabled(false);
                break;

            default:
                break;
        }
    }

    /**
     * Returns the name of the first location whose id matches the profile's location id, ignoring
     * case. It returns an empty string when nothing matches. Any exception in the scan, such as a
     * location with a null id, is caught and also gives an empty string.
     */
    private String getFullAddress() {
        String fullAddress = "";
        try {
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).getId().equalsIgnoreCase(profile.getLocationId())) {
                    Location userLocation = locations.get(i);
                    return userLocation.getLocation();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullAddress;
    }

    /**
     * Saves a new password only when the field is non-empty and differs from the password cached
     * on Coffee; in every other case a toast asks for the password. The password is sent as an MD5
     * hash and the user name is URL-encoded as UTF-8.
     */
    private void saveProfile() {
        if (!edtPassword.getText().toString().equalsIgnoreCase("") &&
                !edtPassword.getText().toString().equals(coffee.getPassword())) {
            try {
                if (CommonUtil.isNetworkConnected(getActivity())) {
                    // The loading overlay stays visible until the worker thread posts its result
                    // back to the UI thread.
                    loadingLayout.setVisibility(View.VISIBLE);

                    new Thread(new Runnable() {

                        public void run() {

                            try {
                                String params = "vPassword=" + CommonUtil.getMD5(edtPassword.getText().toString()) + "&vUserName=" +
                                        URLEncoder.encode(profile.getUserName(), "UTF-8") + "&iUserId=" + coffee.getUserId_2();
                                final boolean success = AteaFacilityServer.saveProfile(params, coffee);

                                getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        loadingLayout.setVisibility(View.GONE);
                                        if (success) {
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            // The plain password, trimmed, is stored under
                                            // "password" in the default preferences; the server
                                            // only received its hash.
                                            editor.putString("password", edtPassword.getText().toString().trim());
                                            editor.commit();
                                        } else {

                                            CommonUtil.showDialog(
                                                    coffee.getMessage(), null,
                                                    getActivity());
                                        }
                                    }
                                });
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                        }
                    }).start();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getActivity(), "Please input Adgangskode", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a prebuilt parameter string on a worker thread; onMenuClick builds it. Success updates
     * the local copies, and failure shows the server message from coffee.getMessage() in a dialog.
     */
    private void saveProfile(final String params) {
        try {
            if (CommonUtil.isNetworkConnected(getActivity())) {
                loadingLayout.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {

                    public void run() {

                        try {

                            final boolean success = AteaFacilityServer.saveProfile(
                                    params, coffee);

                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                    if (success) {
                                        // For local logins the submitted values are copied into
                                        // Coffee and preferences before HomeActivity refreshes, so
                                        // the refresh sees the new values.
                                        if (isLocalLogin) {
                                            storeSaveProfileValues();
                                            ((HomeActivity) getActivity()).refresh();
                                        } else if (isLoginWithAxcess) {
                                            coffee.setPassword(edtPassword.getText().toString().trim());
                                            editor.putString("password", edtPassword.getText().toString().trim());
                                            editor.commit();

                                        }
                                    } else {
                                        // The activity may be gone by the time the error is
                                        // handled, so the dialog is shown only while it is still
                                        // attached.
                                        if (getActivity() != null) {
                                            CommonUtil.showDialog(getString(R.string.app_name),
                                                    coffee.getMessage(), "OK", null, getActivity());
                                        }
                                    }


                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visits only the EditText children of the dynamic form, skipping the separator lines, and
     * stores each one by its tag.
     */
    private void storeSaveProfileValues() {
        EditText editText;
        int count = lnrFormDynamic.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = lnrFormDynamic.getChildAt(i);
            if (child instanceof EditText) {
                editText = (EditText) child;
                storeValues(editText);
            }
        }
    }

    /**
     * Each known tag updates the matching Coffee value. User name and password are also written to
     * preferences, committed synchronously. Unknown tags are not stored locally.
     */
    private void storeValues(EditText editText) {
        switch (editText.getTag().toString()) {
            case "vInitial":
                coffee.setName(editText.getText().toString());
                break;
            case "vDepartment":
                coffee.setDepartment(editText.getText().toString());
                break;
            case "vUserName":
                editor.putString("userName", editText.getText().toString().trim());
                editor.commit();
                coffee.setUserName(editText.getText().toString());
                break;
            case "vCompany":
                coffee.setCompanyName(editText.getText().toString());
                break;
            case "vEmail":
                coffee.setEmail(editText.getText().toString());
                break;
            case "vPassword":
                editor.putString("password", editText.getText().toString().trim());
                editor.commit();
                coffee.setPassword(editText.getText().toString());
                break;
            case "vMobile":
                coffee.setPhoneNumber(editText.getText().toString());
                break;
            case "vSalaryNumber":
                coffee.setSalaryNumber(editText.getText().toString());
                break;
            case "vLocation":
                // The location comes from profile, not from the disabled text field. The scan
                // compares ids ignoring case, and if several locations match, the last one's name
                // is kept.
                coffee.setLocationId(profile.getLocationId());
               for(int j = 0; j < locations.size(); j++){
                   if(locations.get(j).getId().equalsIgnoreCase(coffee.getLocationId())){
                       coffee.setLocation(locations.get(j).getLocation());
                   }
               }

                break;
            case "vJobTitle":
                coffee.setJobtitle(editText.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Checks the dynamic rows in display order and stops at the first failure, showing a dialog
     * tied to that EditText. Every row must be non-empty, read-only ones included. Email and phone
     * must pass the CommonUtil checks, and a password needs at least 6 characters after trimming,
     * so "abc12" fails and "abc123" passes.
     */
    private boolean isFormValid() {
        EditText editText;
        int count = lnrFormDynamic.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = lnrFormDynamic.getChildAt(i);
            if (child instanceof EditText) {
                editText = (EditText) child;
                if (editText.getText().toString().trim().equalsIgnoreCase("")) {
                    CommonUtil.showDialog2("Please enter " + editText.getHint(),
                            editText, getActivity());
                    return false;

                } else {
                    // Repeats the empty check just above, so this branch only runs for non-empty
                    // text.
                    if (!editText.getText().toString().trim()
                            .equalsIgnoreCase("")) {
                        if ("vEmail".equals(editText.getTag())) {
                            if (!CommonUtil.isValidEmail(editText.getText()
                                    .toString().trim())) {
                                CommonUtil.showDialog2(
                                        "Please enter valid "
                                                + editText.getHint(), editText,
                                        getActivity());
                                return false;
                            }
                        } else if ("vPassword".equals(editText.getTag())) {
                            if (editText.getText().toString().trim().length() < 6) {
                                CommonUtil.showDialog2(
                                        "Password should contain minimum 6 characters.",
                                        editText, getActivity());

                                return false;
                            }
                        } else if ("vMobile".equals(editText.getTag())) {
                            if (!CommonUtil.isValidPhone(editText.getText()
                                    .toString().trim())) {
                                CommonUtil.showDialog2(
                                        "Please enter valid "
                                                + editText.getHint(), editText,
                                        getActivity());
                                return false;
                            }
                        }
                    }
                }
            }

        }
        return true;
    }

    private void showLocationsDialog(final View v) {
        String[] array = CommonUtil.convertLocationToStringArray(locations);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                ((EditText) v).setText(locations.get(item).getFullAddress());
                profile.setLocationId(locations.get(item).getId());
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Only the menu icon is handled; setClickEvents and onCreateView both attach this listener to
     * it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgMenu:
                onMenuClick();
                break;
            default:
                break;
        }
    }

    /**
     * For local logins the menu button submits the form. Every other login opens HomeActivity's
     * menu.
     */
    private void onMenuClick() {
        if (isLocalLogin) {
            if (isFormValid()) {
                try {
                    if (CommonUtil.isNetworkConnected(getActivity())) {

                        String params = "";
                        int j = 0;

                        // j counts only EditText children, so the separator lines do not move the
                        // pairing with resetFieldList.
                        for (int i = 0; i < lnrFormDynamic.getChildCount(); i++) {

                            if (lnrFormDynamic.getChildAt(i) instanceof EditText) {

                                Field field = resetFieldList.get(j);
                                // Two names are renamed for the server: vInitial is sent as vName
                                // and vLocation as iLocationId. Every other field goes under its
                                // own name.
                                if (field.getName().equalsIgnoreCase("vInitial")) {
                                    params += "vName=";
                                } else if (field.getName().equalsIgnoreCase("vLocation")) {
                                    params += "iLocationId=";
                                } else {
                                    params += field.getName() + "=";
                                }

                                // The password is sent as an MD5 hash, the location as the
                                // profile's id, and every other value is URL-encoded as UTF-8. For
                                // example, the text Ann B in a vInitial row becomes vName=Ann+B&.
                                if (field.getName().equalsIgnoreCase("vPassword")) {
                                    String password = ((EditText) lnrFormDynamic.getChildAt(i)).getText().toString().trim();
                                    params += CommonUtil.getMD5(password);
                                } else if (field.getName().equalsIgnoreCase("vLocation")) {
                                    params += profile.getLocationId();
                                } else {
                                    params += URLEncoder.encode(((EditText) lnrFormDynamic.getChildAt(i)).getText().toString().trim(), "UTF-8");
                                }

                                params += "&";

                                j++;
                            }
                        }
                        // The user id and the URL-encoded session token are added after the field
                        // pairs.
                        params += "&iUserId=" + coffee.getUserId_2() + "&token=" + URLEncoder.encode(coffee.getToken(), "UTF-8");

                        saveProfile(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ((HomeActivity) getActivity()).showMenu();
        }

    }

    @Override
    public void update() {

    }

    /**
     * Makes the static fields read-only: a null key listener blocks typing and disabling blocks
     * focus. The password field is not affected; profileSetUp shows or hides it separately.
     */
    private void setAllEditTextDisabled() {
        edtName.setKeyListener(null);
        edtUserName.setKeyListener(null);
        edtJobTitle.setKeyListener(null);
        edtMobile.setKeyListener(null);
        edtEmail.setKeyListener(null);
        edtDepartment.setKeyListener(null);
        edtLocation.setKeyListener(null);
        edtSalary.setKeyListener(null);
        edtFirma.setKeyListener(null);

        edtName.setEnabled(false);
        edtUserName.setEnabled(false);
        edtJobTitle.setEnabled(false);
        edtMobile.setEnabled(false);
        edtEmail.setEnabled(false);
        edtDepartment.setEnabled(false);
        edtLocation.setEnabled(false);
        edtSalary.setEnabled(false);
        edtFirma.setEnabled(false);

    }

}
