/*
 * Shows a running car-charging session: its start time, elapsed time, energy used and cost, all
 * read from the default shared preferences. During view setup it registers a receiver for
 * "UpdateTimer" broadcasts and makes sure TimerServiceUpdater is running. Each broadcast
 * recomputes the elapsed time from the stored start time. It then asks CarChargerRequest for
 * socket watt usage on a worker thread and shows the stored kW total and cost. Pressing stop first
 * withdraws the socket's charge-start permission and, only if that succeeds, sends the stop
 * request with an end timestamp. A returned order history resets the stored timer state and leads
 * through a dialog to the receipt screen.
 */
package com.hb.coffee.carcharging;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.HomeActivity;
import com.hb.coffee.OrderReceiptFragment;
import com.hb.coffee.R;
import com.hb.coffee.customviews.AnalogChronometer;
import com.hb.coffee.model.CarChargingPostSocket;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.serverutils.CarChargerRequest;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.coffee.utils.TimerServiceUpdater;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements OnClickListener so that the stop button, registered in setClickEvents, routes its
 * clicks to onClick in this class.
 */
public class ChargingStopFragment extends BaseFragment implements OnClickListener {


    //Text View
    private TextView txtHeader, txtFilledTime, txtStartTime,
            txtTotalPrice, txtWattUsage;
    //Linear Layout
    private LinearLayout loadingLayout;
    //Buttons
    private Button btnStop;
    //Objects
    private View rootView;
    /**
     * The application object, cast in initialSetUp. It supplies the charging object and the
     * message text shown after each request, and records the selected fragment name.
     */
    private Coffee coffee;
    /**
     * Single editor used for every preference write here; each group of writes ends with commit so
     * the values are stored before the next read.
     */
    private SharedPreferences.Editor editor;
    /**
     * Taken from the "PostData" argument when present; otherwise it stays null.
     */
    private CarChargingPosts post;

    /**
     * Taken from the "SocketDetail" argument. When non-null, its socket code is used for the
     * permission update; when null, the stored "SelectedChargingSocketCode" is used instead.
     */
    private CarChargingPostSocket socket;

    /**
     * Started in setReferences as soon as the view is found.
     */
    private AnalogChronometer customClock;

    public static String statusMessage = "Overføre penge til automaten!";

    private SharedPreferences sharedPreferences;
    int progress = 0;

    boolean running;
    boolean isFailed = false;
    boolean paymentCaptured = false;

    //Strings
    private String ticketCode = "";

    //Handler
    private Handler handler = new Handler();
    /**
     * Runs once per "UpdateTimer" broadcast. The work hops from the handler to the UI thread for
     * the elapsed-time label, then to a new worker thread for the usage request, and back to the
     * UI thread for the usage labels.
     */
    private BroadcastReceiver timerUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Skips the whole update once the fragment is no longer attached, since there
                    // is then no activity to run UI work on.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Besides returning the label text, this call stores the elapsed
                                // minutes under "runningTimerMinutes".
                                txtFilledTime.setText(getDateTimeDifferencesFromStartCharging());

                                // A fresh worker thread per broadcast keeps the usage request off
                                // the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // With no stored socket code, both the request and the
                                        // label refresh are skipped for this tick.
                                        String selectedSocketCode = sharedPreferences.getString("SelectedChargingSocketCode", "");
                                        if (!TextUtils.isEmpty(selectedSocketCode)) {

                                            CarChargerRequest.getSocketWattUsage(coffee, ticketCode, selectedSocketCode, getActivity());

                                            // Checked again because the fragment may have been
                                            // detached while the request ran.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // The labels are refreshed from preferences after
                                                        // the request returns. An empty value leaves the
                                                        // previous text in place.
                                                        if (!TextUtils.isEmpty(sharedPreferences.getString("CarChargingKWTotal", ""))) {

                                                            txtWattUsage.setText(sharedPreferences.getString("CarChargingKWTotal", "") + " kw");
                                                        }

                                                        if (!TextUtils.isEmpty(sharedPreferences.getString("CarChargingUnitCost", ""))) {

                                                            txtTotalPrice.setText(sharedPreferences.getString("CarChargingUnitCost", "") + " DKK");
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Assigned in showPaymentMethodDialog. Each row's listener also updates the other row, so both
     * must be assigned before the dialog is shown.
     */
    TextView txtMethod1, txtMethod2;

    /**
     * Written by the stopCharging worker thread; read by showDialog's OK button and by
     * showReceipt.
     */
    private OrderHistory orderHistory;

    /**
     * Written on the setChargingLogout worker thread and read in the UI runnable it posts
     * afterwards. If neither branch makes the request, the value from an earlier attempt remains.
     */
    private boolean success = false;
    /**
     * Empty until a payment row is tapped; the payment dialog's OK only proceeds when it is
     * non-empty.
     */
    String selectedPaymentMethod = "";

    //region fragment init methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any exception during inflation or setup is printed, and whatever rootView holds at that
        // point is returned.
        try {
            /**
             * This is to inflate the layout for this fragment
             */
            rootView = inflater.inflate(R.layout.fragment_charging_stop, container, false);
            initComponent(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initComponent(View rootView) {

        // Order matters: the preferences and editor are created before setReferences uses them,
        // and the views exist before click events and values are set.
        initialSetUp();
        getBundleData();
        setReferences();
        setClickEvents();
        setValues();
    }

    private void initialSetUp() {

        ((HomeActivity) getActivity()).hideCart();

        // Cast to Coffee, which assumes the host application class is Coffee.
        coffee = (Coffee) getActivity().getApplication();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sharedPreferences.edit();
    }

    /**
     * A missing bundle or missing key leaves post or socket null.
     */
    private void getBundleData() {

        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("PostData")) {
                post = (CarChargingPosts) bundle.getSerializable("PostData");
            }

            if (bundle.containsKey("SocketDetail")) {
                socket = (CarChargingPostSocket) bundle.getSerializable("SocketDetail");
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // getRunningServices with Integer.MAX_VALUE returns the whole list, so a match anywhere in
        // it is found; matching compares fully qualified class names.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setReferences() {

        txtHeader = (TextView) rootView.findViewById(R.id.txtTitle);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The title only changes when a post title has been stored; otherwise the layout's own
        // text stays. A stored title has its fixed leading prefix removed before display.
        if (preferences.contains("SelectedChargingPostTitle")) {

            String postTitle = preferences.getString("SelectedChargingPostTitle", "Ladestander");
            if (!TextUtils.isEmpty(postTitle) && postTitle.contains("EVergreen ladestander - ")) {

                postTitle = postTitle.replace("EVergreen ladestander - ", "");
            }

            txtHeader.setText(postTitle);
        }

        txtStartTime = (TextView) rootView.findViewById(R.id.txtStartTime);
        txtFilledTime = (TextView) rootView.findViewById(R.id.txtFilledTime);
        txtWattUsage = (TextView) rootView.findViewById(R.id.txtBatteryUsed);
        txtTotalPrice = (TextView) rootView.findViewById(R.id.txtTotalPrice);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        customClock = (AnalogChronometer) rootView.findViewById(R.id.chronometer);
        customClock.start();

        btnStop = (Button) rootView.findViewById(R.id.btnStop);

        // A stored "runningTimerMinutes" means a session is already being timed: the service is
        // started only if it is not running, and the elapsed time is shown at once instead of
        // waiting for the first broadcast.
        if (sharedPreferences.contains("runningTimerMinutes")) {

            getActivity().registerReceiver(timerUpdate, new IntentFilter("UpdateTimer"));

            if (!isMyServiceRunning(TimerServiceUpdater.class)) {
                getActivity().startService(new Intent(getActivity(), TimerServiceUpdater.class));
            }

            txtFilledTime.setText(getDateTimeDifferencesFromStartCharging());
        } else {

            // No session yet: -1 marks that no minutes have been computed (getChargingEndTime
            // checks for it), and the receiver and service are started unconditionally.
            editor.putInt("runningTimerMinutes", -1);
            editor.commit();
            getActivity().registerReceiver(timerUpdate, new IntentFilter("UpdateTimer"));
            getActivity().startService(new Intent(getActivity(), TimerServiceUpdater.class));
        }
    }

    private void setValues() {

        // Each label is set only when its stored value is non-empty, so the layout defaults show
        // otherwise.
        if (!TextUtils.isEmpty(sharedPreferences.getString("CarChargingStartTime", ""))) {

            txtStartTime.setText(getDateTimeFromString(sharedPreferences.getString("CarChargingStartTime", "")));
        }

        if (!TextUtils.isEmpty(sharedPreferences.getString("CarChargingKWTotal", ""))) {

            txtWattUsage.setText(sharedPreferences.getString("CarChargingKWTotal", "") + " kw");
        }

        if (!TextUtils.isEmpty(sharedPreferences.getString("CarChargingUnitCost", ""))) {

            txtTotalPrice.setText(sharedPreferences.getString("CarChargingUnitCost", "") + " DKK");
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into "kl. HH:mm | dd/MM/yy". The seconds are dropped by
     * cutting at the last colon, and the year loses its first two digits. An empty input returns
     * "".
     */
    private String getDateTimeFromString(String dateTime) {

        String result = "";
        if (!TextUtils.isEmpty(dateTime)) {


            // Time is the text between the first space and the last colon, which leaves hours and
            // minutes.
            String time = dateTime.trim().substring(dateTime.indexOf(" ") + 1, dateTime.lastIndexOf(":"));

            String date = dateTime.trim().substring(0, dateTime.indexOf(" "));

            String day = date.trim().substring(date.trim().lastIndexOf("-") + 1, date.trim().length());
            String month = date.trim().substring(date.trim().indexOf("-") + 1, date.trim().lastIndexOf("-"));
            // Starts at index 2, so a four-digit year keeps only its last two digits.
            String year = date.trim().substring(2, date.trim().indexOf("-"));

            date = day + "/" + month + "/" + year;
            result = "kl. " + time + " | " + date;

        }

        return result;
    }

    private void setClickEvents() {

        // Only the stop button is registered with this listener here.
        btnStop.setOnClickListener(this);
    }
    //endregion

    //region OnClick methods
    @Override
    public void onClick(View view) {

        // The imgMenu case opens the host activity's sliding menu; btnStop starts the stop
        // sequence.
        switch (view.getId()) {

            case R.id.imgMenu:

                ((HomeActivity) getActivity()).getSlidingMenu().showMenu();
                break;

            case R.id.btnStop:

                setChargingLogout();

                break;
        }

    }
    //endregion

    private String getRunningTime() {

        // Splits the stored minutes into hours and minutes: 135 gives "2t 15m." and 45 gives
        // "45m.". A missing key counts as 0.
        int minutes = sharedPreferences.getInt("runningTimerMinutes", 0);

        int hours = minutes / 60;
        minutes = minutes % 60;
        String time;
        if (hours > 0) {

            time = hours + "t " + minutes + "m.";
        } else {
            time = minutes + "m.";
        }

        return time;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the ticket code used by every request here. It prefers the live charging object and
        // falls back to the stored login ticket code.
        if (coffee.getCarChargingObject() != null) {
            ticketCode = coffee.getCarChargingObject().getTicketCode();
        } else {
            ticketCode = sharedPreferences.getString("LoginTicketCode", "");
        }

        // Marks a charging session as active; stopCharging sets this back to false once the stop
        // succeeds.
        editor.putBoolean("isCarCharging", true);
        editor.commit();

        coffee.setSelectedFragment("ChargingStop");
    }

    private void setChargingLogout() {

        // The loading overlay stays visible until the worker thread posts back to the UI thread.
        loadingLayout.setVisibility(View.VISIBLE);
        // Taken while attached: the request's reply comes back through it even if the user has left.
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Withdraws the socket's charge-start permission. The socket argument wins; the
                // stored socket code is used only when both it and the ticket code are non-empty.
                if (socket != null) {

                    success = CarChargerRequest.updateSocketChargeStartPermissionStatus(coffee, ticketCode, socket.getSocketCode(), false);
                } else if (sharedPreferences != null && sharedPreferences.contains("SelectedChargingSocketCode")) {

                    String socketCode = sharedPreferences.getString("SelectedChargingSocketCode", "");
                    if (!TextUtils.isEmpty(socketCode) && !TextUtils.isEmpty(ticketCode)) {

                        success = CarChargerRequest.updateSocketChargeStartPermissionStatus(coffee, ticketCode, socketCode, false);
                    }
                }

                // Posts through the captured activity, because getActivity may be null by the time
                // the request returns.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingLayout.setVisibility(View.GONE);

                        // After the user has left, only the loading overlay is hidden; neither the
                        // stop request nor a dialog follows.
                        if (getActivity() != null) {

                            if (success) {

                                stopCharging();

                            } else {

                                // On failure, the message left in the application object is shown.
                                CommonUtil.showAteaDialog(coffee.getMessage(), -1, getActivity(), true);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns elapsed time since "CarChargingStartTime" as "Ht Mm." or "Mm.", and stores the total
     * minutes. An empty start time returns "" and stores nothing; a parse failure returns the raw
     * start string with the minutes unchanged.
     */
    private String getDateTimeDifferencesFromStartCharging() {

        String chargingStartingTime = sharedPreferences.getString("CarChargingStartTime", "");
        // Falls back to the raw start time if it cannot be parsed
        String dateDifferenceString = chargingStartingTime;

        Log.e("Car Charging start time: ", chargingStartingTime);

        try {
            if (!TextUtils.isEmpty(chargingStartingTime)) {

                Calendar cal = Calendar.getInstance();
                Date localDateTime = cal.getTime();
                // Now is formatted in GMT+1 and parsed back with the same formatter, so both
                // instants are read in one zone and the difference is the wall-clock gap between
                // the two strings.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                String currentLocalDateTimeString = simpleDateFormat.format(localDateTime);
                localDateTime = simpleDateFormat.parse(currentLocalDateTimeString); //  Now

                Date serverDateTime = simpleDateFormat.parse(chargingStartingTime); //  Charging Start Time

                long different = localDateTime.getTime() - serverDateTime.getTime();
                // The absolute value keeps a start time later than now from producing negative
                // parts.
                different = Math.abs(different);

                // Example: start 10:00:00, now 11:25:30 gives 5,130,000 ms, so 1 hour and 85 % 60
                // = 25 minutes, "1t 25m.".
                long elapsedHours = different / (60 * 60 * 1000);
                long elapsedMinutes = different / (60 * 1000) % 60;

                if (elapsedHours > 0) {
                    dateDifferenceString = elapsedHours + "t " + elapsedMinutes + "m.";
                } else {
                    dateDifferenceString = elapsedMinutes + "m.";
                }

                // Continuing the example, 1 * 60 + 25 stores 85 minutes; seconds are dropped.
                int chargedMinutes = (int) (elapsedHours * 60) + (int) elapsedMinutes;

                editor.putInt("runningTimerMinutes", chargedMinutes);
                editor.commit();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateDifferenceString;
    }

    /**
     * Returns the current device-zone time plus the stored minutes, as "yyyy-MM-dd HH:mm:ss". When
     * the stored value is -1, it returns the raw start time instead; a missing key counts as 0,
     * giving the current time.
     */
    private String getChargingEndTime() {

        String chargingStartingTime = sharedPreferences.getString("CarChargingStartTime", "");
        int chargingTotalMinutes = sharedPreferences.getInt("runningTimerMinutes", 0);

        if (chargingTotalMinutes != -1) {

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, chargingTotalMinutes);
            Date localDateTime = cal.getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            chargingStartingTime = simpleDateFormat.format(localDateTime);
        }

        return chargingStartingTime;
    }

    /**
     * Builds the fixed-title alert. A color of -1 keeps the layout's text color, and isAtea hides
     * the cancel button.
     */
    private void showDialog(String message, int color, final Context mContext, boolean isAtea) {

        String title = "Workplace Hub";
        final Dialog alertDialog = new Dialog(mContext, R.style.AlertDialogCustom);
        alertDialog.setCancelable(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.layout_alert);

        TextView txtTitle = (TextView) alertDialog.findViewById(R.id.txtTitle);
        TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);

        // Copies the current window attributes, then widens the dialog to full width with height
        // fitted to its content.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogCustom;
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);

        if (title != null) {
            txtTitle.setText(title);
        }

        txtMessage.setText(message);

        if (color != -1) {

            txtMessage.setTextColor(color);
        }

        TextView btnOK = (TextView) alertDialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                // OK leads on to the receipt only when a stop request has returned an order
                // history with a non-empty success value.
                if (orderHistory != null && !TextUtils.isEmpty(orderHistory.getSuccess())) {

                    showReceipt();
                }
            }
        });

        TextView btnCancel = (TextView) alertDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        if (isAtea) {
            btnCancel.setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    /**
     * Required by BaseFragment; nothing to refresh here.
     */
    @Override
    public void update() {

    }

    /**
     * Non-cancelable payment choice with two mutually exclusive rows, each marked by swapping
     * checkmark drawables. OK without a choice shows an alert whose button reopens this dialog.
     * stopCharging reads its method from preferences, not from selectedPaymentMethod.
     */
    private void showPaymentMethodDialog() {

        final Dialog alertDialog = new Dialog(getActivity(), R.style.AlertDialogCustom);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.layout_payment_method_dialog);

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogCustom;
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);


        txtMethod1 = (TextView) alertDialog.findViewById(R.id.txt_method1);
        txtMethod1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedPaymentMethod = "Løntræk";

                txtMethod1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_checkmark, 0, 0, 0);
                txtMethod2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_checkmark_blank, 0, 0, 0);
            }
        });

        txtMethod2 = (TextView) alertDialog.findViewById(R.id.txt_method2);
        txtMethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedPaymentMethod = "Afdeling";

                txtMethod2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_checkmark, 0, 0, 0);
                txtMethod1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_checkmark_blank, 0, 0, 0);
            }
        });

        TextView btnOK = (TextView) alertDialog.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                if (!TextUtils.isEmpty(selectedPaymentMethod)) {

                    stopCharging();
                } else {

                    CommonUtil.showAlertDialog("Vi gør opmærksom på...", "Du skal først vælge en betaling methode.", "OK", -1, "", -1, false, getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (getActivity() != null) {

                                showPaymentMethodDialog();
                            }
                        }
                    });
                }

            }
        });

        alertDialog.show();
    }

    /**
     * Sends the stop request. The end time is formatted in GMT+1 like the start time, and the
     * payment method is read from preferences, defaulting to "Afdeling" when none is stored.
     */
    private void stopCharging() {

        loadingLayout.setVisibility(View.VISIBLE);
        // Taken while attached: the stop is recorded on the device even if the user has left.
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String paymentMethod = sharedPreferences.getString("CarChargingPaymentMethod", "Afdeling");

                Calendar cal = Calendar.getInstance();
                Date localDateTime = cal.getTime();

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                String chargingEndTime = simpleDateFormat.format(localDateTime);

                Log.e("Car Charging end time: ", chargingEndTime);
                // The returned order history is kept in the field so that showDialog and
                // showReceipt can read it later.
                orderHistory = CarChargerRequest.callStopCarChargingLocalWS(chargingEndTime, paymentMethod, coffee, activity);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingLayout.setVisibility(View.GONE);

                        // A non-null history means the stop went through. The timer service is
                        // stopped, the minutes reset to -1 and the session flags cleared, all in a
                        // single commit.
                        if (orderHistory != null) {

                            activity.stopService(new Intent(activity, TimerServiceUpdater.class));
                            editor.putInt("runningTimerMinutes", -1);

                            coffee.setSelectedFragment("");
                            editor.putBoolean("isCarCharging", false);
                            editor.putString("FirstTimeCarChargingTotalCostStorage", "");
                            editor.commit();

                            // Pressing OK in this dialog leads on to the receipt through
                            // showDialog. Once the user has left this screen, no dialog is shown.
                            if (getActivity() != null) {
                                showDialog(coffee.getMessage(), -1, getActivity(), true);
                            }

                        } else if (getActivity() != null) {

                            CommonUtil.showAteaDialog(coffee.getMessage(), -1, getActivity(), true);
                        }
                    }
                });

            }
        }).start();
    }

    private void showReceipt() {

        // Only a success value of "1" opens the receipt; any other value leaves this screen in
        // place.
        if (orderHistory.getSuccess().equalsIgnoreCase("1")) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            Bundle bundle = new Bundle();
            OrderReceiptFragment orderReceiptFragment = new OrderReceiptFragment();
            bundle.putSerializable("orderHistory", orderHistory);
            orderReceiptFragment.setArguments(bundle);

            // Every back-stack entry is popped before the receipt replaces the container.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The receipt fragment receives the order history under "orderHistory" and replaces
            // the container without being added to the back stack.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.container, orderReceiptFragment)
                    .commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setReferences; after this, no further broadcasts reach
        // this fragment.
        getActivity().unregisterReceiver(timerUpdate);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {

        Animation animation;
        // While sDisableFragmentAnimations is true, a zero-length animation replaces the
        // transition. Otherwise the default animation applies.
        if (FragmentUtils.sDisableFragmentAnimations) {
            animation = new Animation() {
            };
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }
}
