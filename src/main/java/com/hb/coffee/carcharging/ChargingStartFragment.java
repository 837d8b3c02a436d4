/*
 * Confirms the start of charging on the socket chosen on the points screen, shows a description
 * naming the post and socket, and starts an analog clock. The first press of Start loads payment
 * methods on a worker thread and slides in a list; tapping a row stores the choice and slides the
 * list out. A later press asks for start permission and, only if granted, calls the local start
 * service. On success, the method title is saved, the whole back stack is cleared and
 * ChargingStopFragment replaces the container. A broadcast receiver, registered in onResume and
 * unregistered in onPause, closes the list when "OnChargingStartPaymentPressed" arrives.
 */
package com.hb.coffee.carcharging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.coffee.HomeActivity;
import com.hb.coffee.R;
import com.hb.coffee.customviews.AnalogChronometer;
import com.hb.coffee.model.CarChargingPostSocket;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.serverutils.CarChargerRequest;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.coffee.utils.StaticUtils;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.List;

public class ChargingStartFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private TextView txtDescription;
    private Button btnStart;
    private Coffee coffee;
    private CarChargingPosts post;
    private CarChargingPostSocket socket;
    private AnalogChronometer customClock;
    private LinearLayout loadingLayout;
    int progress = 0;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    boolean isFailed = false;
    boolean paymentCaptured = false;
    /**
     * Holds the permission result and then the start-call result; written on the worker thread,
     * read on the UI thread.
     */
    private boolean success = false;
    private View paymentMethodView;
    /**
     * Filled first from the server call, then replaced by the list read back from the local
     * database in setPaymentLayout.
     */
    private List<PaymentMethod> methods;
    /**
     * Stays null until a payment row is tapped; it decides whether Start opens the list or begins
     * charging.
     */
    private PaymentMethod selectedPaymentMethod;
    private LinearLayout lnrMethods;

    /**
     * Created at construction, so it posts to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_charging_start, container, false);
            this.initComponent(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    // Initialize Component
    private void initComponent(View rootView) {
        initialSetUp();
        getBundleData();
        // setReferences dereferences post and socket, so getBundleData must run first; a missing
        // argument throws NullPointerException, caught in onCreateView.
        setReferences();
        setClickEvents();

    }

    // Initial setup
    private void initialSetUp() {
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This single editor is reused later to save the chosen payment method.
        editor = sharedPreferences.edit();
    }

    private void getBundleData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            socket = (CarChargingPostSocket) bundle.getSerializable("SocketDetail");
            post = (CarChargingPosts) bundle.getSerializable("PostData");
        }
    }

    // Set Reference into the variables
    private void setReferences() {
        txtDescription = (TextView) rootView.findViewById(R.id.txtDescription);
        // The post title and socket number appear in bold and in quotes once Html.fromHtml renders
        // the tags. For example, a post "A" and socket "2" gives bold "A" and bold "Ladestik 2".
        String txt = "Du er i gang med at starte en opladning pa ladestander " + "<b>" + '"' + post.getPostTitle() + '"' + "</b>" + " Husk du skal benytte " + "<b>" + '"' + "Ladestik " + socket
                .getSocketNumber() + '"' + "</b>";
        txtDescription.setText(Html.fromHtml(txt));

        btnStart = (Button) rootView.findViewById(R.id.btnStart);
        customClock = (AnalogChronometer) rootView.findViewById(R.id.chronometer);
        // The clock starts as soon as the view is built, not when charging begins.
        customClock.start();
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        paymentMethodView = rootView.findViewById(R.id.paymentMethodView);
        lnrMethods = (LinearLayout) rootView.findViewById(R.id.lnrMethods);
    }

    // Set ClickEvents here
    private void setClickEvents() {
        btnStart.setOnClickListener(this);
    }

    // On Click Here
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgMenu:
                ((HomeActivity) getActivity()).getSlidingMenu().showMenu();
                break;
            case R.id.btnStart:
                // Example: the first press with nothing chosen opens the list, and after a row is
                // tapped the next press starts charging.
                if (selectedPaymentMethod == null) {
                    showPaymentMethodView();
                } else {
                    getPermission();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Charging starts in two blocking calls on a worker thread. First a permission update sends
     * the ticket code, the socket code and true. Only if that succeeds is the local start call
     * made. Each path hides the overlay on the UI thread. A failed permission shows a fixed
     * message; a failed start shows coffee.getMessage().
     */
    private void getPermission() {
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Permission to run Charging processs
                success = CarChargerRequest.updateSocketChargeStartPermissionStatus(coffee,
                        coffee.getCarChargingObject().getTicketCode(),
                        socket.getSocketCode(), true);
                if (success) {
                    success = CarChargerRequest.callStartCarChargingLocalWS(socket, post, coffee, getActivity());
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            if (success) {
                                // commit() persists the chosen method's title before navigation.
                                editor.putString("CarChargingPaymentMethod", selectedPaymentMethod.getTitle()).commit();
                                goToChargingStopFragment();
                            } else {
                                CommonUtil.showAteaDialog(coffee.getMessage(), -1, getActivity(),
                                        true);
                            }
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            CommonUtil.showAteaDialog("Received no response from the car charger module.", -1, getActivity(),
                                    true);
                        }
                    });
                }
            }
        }).start();
    }

    private void goToChargingStopFragment() {
        final ChargingStopFragment chargingStopFragment = new ChargingStopFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("PostData", post);
        bundle.putSerializable("SocketDetail", socket);
        chargingStopFragment.setArguments(bundle);
        // Set before the pop so each fragment removed returns a zero-duration animation from
        // onCreateAnimation.
        FragmentUtils.sDisableFragmentAnimations = true;
        // Clear the whole back stack
        getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Reset before the next transaction so the replace uses the normal custom animations.
        FragmentUtils.sDisableFragmentAnimations = false;
        // replace without addToBackStack leaves nothing to go back to, so Back cannot return to
        // the start or points screens.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.container, chargingStopFragment).commit();
    }

    /**
     * Old rows are cleared first; an exception during loading is only printed, so the list stays
     * empty and no panel opens.
     */
    private void showPaymentMethodView() {
        lnrMethods.removeAllViews();
        new Thread(new Runnable() {
            public void run() {
                try {
                    methods = AteaFacilityServer.getPaymentMethods(coffee.getLocationId(), coffee, getActivity(), "");
                    setPaymentLayout();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. When the first method has a non-empty merchant id or secret key,
     * each is copied into Coffee. The panel is then opened and filled on the UI thread.
     */
    private void setPaymentLayout() {
        methods = coffee.getMySQLiteHelper(getActivity()).fetchPaymentMethods();
        if (methods != null && methods.size() > 0) {
            if (!TextUtils.isEmpty(methods.get(0).getMerchantId())) {
                coffee.setMerchantId(methods.get(0).getMerchantId());
            }
            if (!TextUtils.isEmpty(methods.get(0).getSecretKey())) {
                coffee.setSecretKey(methods.get(0).getSecretKey());
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prevents a second slide-in when the panel is already open.
                if (paymentMethodView.getVisibility() != View.VISIBLE) {
                    StaticUtils.btnOpenListRowByClicked(getActivity(), (RelativeLayout) paymentMethodView, HomeActivity.screenWidth,
                            null);
                }
                // Sets the screen marker to the payment state while the list is open; a row tap
                // and the close broadcast set it back to "ChargingStart".
                coffee.setSelectedFragment("ChargingStartPayment");
                setlayout();
            }
        });
    }

    private void setlayout() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        lnrMethods.removeAllViews();
        if (methods != null && methods.size() > 0) {
            for (int i = 0; i < methods.size(); i++) {
                PaymentMethod method = methods.get(i);
                // Inflated with a null parent, so the row gets its width and height only from the
                // params set below.
                View view = inflater.inflate(R.layout.row_payment_method, null);
                TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtTitle.setText(method.getTitle());
                View imgCard = view.findViewById(R.id.imgCard);
                imgCard.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                view.setTag(method);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The method is read back from the row's tag, which setlayout stored for
                        // each row.
                        selectedPaymentMethod = (PaymentMethod) v.getTag();
                        coffee.setSelectedFragment("ChargingStart");
                        StaticUtils.btnCloseListRowByClicked(getActivity(), (RelativeLayout) paymentMethodView, HomeActivity.screenWidth,
                                null);
                    }
                });
                lnrMethods.addView(view);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        coffee.setSelectedFragment("ChargingStart");
        if (getActivity() != null) {
            // Registration here is paired with unregisterReceiver in onPause; unregistering a
            // receiver that was never registered throws IllegalArgumentException.
            getActivity().registerReceiver(onbackclicked, new IntentFilter("OnChargingStartPaymentPressed"));
        }
    }

    /**
     * On the broadcast, posts to the handler a step that closes the payment panel if it is visible
     * and restores the "ChargingStart" marker.
     */
    private BroadcastReceiver onbackclicked = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (paymentMethodView.getVisibility() == View.VISIBLE) {
                        StaticUtils.btnCloseListRowByClicked(getActivity(), (RelativeLayout) paymentMethodView, HomeActivity.screenWidth,
                                null);
                    }
                    coffee.setSelectedFragment("ChargingStart");
                }
            });
        }
    };

    @Override
    public void onPause() {
        Log.e("Method", "onPause");
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(onbackclicked);
        }
    }

    @Override
    public void update() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Here the flag is true while goToChargingStopFragment pops this fragment, so it leaves with
     * no animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        if (FragmentUtils.sDisableFragmentAnimations) {
            anim = new Animation() {
            };
            anim.setDuration(0);
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }
}
