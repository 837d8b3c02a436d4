/*
 * Shows the sockets of the charging post passed in the arguments and colours up to four tiles by
 * each socket's live status. On each resume, setUpLayout runs after a 300 ms delay and fetches the
 * statuses on a worker thread. The result comes back to the UI thread through the success field
 * and the shared socketList. drawBlocks then paints each tile green ("Ledig") or red ("Optaget").
 * Tapping a tile not marked "Optaget" saves that socket's code in default shared preferences and
 * pushes ChargingStartFragment with the post and the socket. onCreateView wires the screen in a
 * fixed order: setup, arguments, view references, then click listeners.
 */
package com.hb.coffee.carcharging;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.HomeActivity;
import com.hb.coffee.R;
import com.hb.coffee.model.CarChargingPostSocket;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.Location;
import com.hb.coffee.serverutils.CarChargerRequest;
import com.hb.coffee.utils.FragmentUtils;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.List;

public class ChargingPointsFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    public boolean shouldRefresh = false;

    private View loadingLayout;
    private TextView txtChargingStationName, txtPoint1Status, txtPoint2Status, txtPoint3Status, txtPoint4Status;
    private LinearLayout relPoint1, relPoint2, relPoint3, relPoint4;
    private Coffee coffee;
    /**
     * Read from the "ChargingPosts" argument; while it is null, setUpLayout neither fetches
     * statuses nor draws tiles.
     */
    private CarChargingPosts chargingPost;
    private List<Location> locations;
    /**
     * The post's socket list; the status request gets this same list, and drawBlocks and onClick
     * later read socket numbers and statuses from it.
     */
    private List<CarChargingPostSocket> socketList = null;
    /**
     * Written by the worker thread in setUpLayout and read only inside the runnable it posts to
     * the UI thread.
     */
    private boolean success = false;
    private CarChargingPostSocket socket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager attaches the returned view; if
            // inflation throws, rootView stays null and null is returned.
            rootView = inflater.inflate(R.layout.fragment_charging_points, container, false);
            this.initComponent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    // Initialize Component
    private void initComponent() {
        // initialSetUp casts the host to HomeActivity; any exception in this chain is caught in
        // onCreateView and leaves later steps undone.
        initialSetUp();
        getBundleData();
        // Must precede setClickEvents, which registers listeners on the relPoint fields assigned
        // here.
        setReferences(rootView);
        setClickEvents();

    }

    private void getBundleData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key leaves chargingPost null; a value of another type throws
            // ClassCastException, which onCreateView catches.
            chargingPost = (CarChargingPosts) bundle.getSerializable("ChargingPosts");
        }
    }

    // Initial setup
    private void initialSetUp() {
        ((HomeActivity) getActivity()).hideCart();
        // The Coffee application object supplies the car-charging ticket code used by the status
        // request.
        coffee = (Coffee) getActivity().getApplication();
    }

    // Set Reference into the variables
    private void setReferences(View rootView) {
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        txtChargingStationName = (TextView) rootView.findViewById(R.id.txt_charger_station_name);
        txtPoint1Status = (TextView) rootView.findViewById(R.id.txtPointStatus1);
        txtPoint2Status = (TextView) rootView.findViewById(R.id.txtPointStatus2);
        txtPoint3Status = (TextView) rootView.findViewById(R.id.txtPointStatus3);
        txtPoint4Status = (TextView) rootView.findViewById(R.id.txtPointStatus4);
        relPoint1 = (LinearLayout) rootView.findViewById(R.id.relPoint1);
        relPoint2 = (LinearLayout) rootView.findViewById(R.id.relPoint2);
        relPoint3 = (LinearLayout) rootView.findViewById(R.id.relPoint3);
        relPoint4 = (LinearLayout) rootView.findViewById(R.id.relPoint4);
    }

    // Set ClickEvents here
    private void setClickEvents() {
        rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
        relPoint1.setOnClickListener(this);
        relPoint2.setOnClickListener(this);
        relPoint3.setOnClickListener(this);
        relPoint4.setOnClickListener(this);
    }

    // Set Up Layout Here
    private void setUpLayout() {

        // A null post, or a null or empty socket list, leaves the tiles at their layout defaults
        // and the loading overlay untouched.
        if (chargingPost != null) {
            txtChargingStationName.setText(chargingPost.getPostTitle());
            socketList = chargingPost.getSocketList();
            if (socketList != null && socketList.size() > 0) {
                Log.e("Socket Charging Status Called to Draw", "Check");
                // The overlay stays up until the UI-thread runnable hides it, whatever the result.
                loadingLayout.setVisibility(View.VISIBLE);
                // The status request is a blocking call, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Fetch the current status of each socket
                        success = CarChargerRequest.getSocketChargeStatus(coffee,
                                coffee.getCarChargingObject().getTicketCode(), socketList);
                        // The fragment can be detached while the request runs; then the result is
                        // dropped and no UI is touched.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                    // Tiles are drawn only from statuses the request refreshed;
                                    // after a failed request they are hidden.
                                    if (success) {
                                        // drawBlocks calls runOnUiThread again, but since this
                                        // already runs on the UI thread the Activity executes it
                                        // at once.
                                        drawBlocks();
                                    } else {
                                        relPoint1.setVisibility(View.GONE);
                                        relPoint2.setVisibility(View.GONE);
                                        relPoint3.setVisibility(View.GONE);
                                        relPoint4.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                    }
                }).start();


            }
        }
    }

    /**
     * For each socket with a non-empty status, the socket number is parsed and status "3" or "0"
     * counts as free and anything else as taken. For example, number "2" with status "0" makes
     * relPoint2 visible and green with "Ledig", while status "1" makes it red with "Optaget".
     * Numbers outside 1 to 4 and sockets with an empty status change nothing. When two sockets
     * share a number, the later one in the list decides the tile.
     */
    private void drawBlocks() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (socketList != null && socketList.size() > 0) {
                        for (int i = 0; i < socketList.size(); i++) {
                            Log.e("Starting Drawing Socket According to Socket Available Status", "Check");
                            CarChargingPostSocket _socket = socketList.get(i);
                            if (!TextUtils.isEmpty(_socket.getSocketStatus())) {
                                // Integer.parseInt throws NumberFormatException on a non-numeric
                                // socket number, and nothing here catches it; "02" parses to 2.
                                int socketNo = Integer.parseInt(_socket.getSocketNumber());
                                if (_socket.getSocketStatus().equalsIgnoreCase("3")
                                        || _socket.getSocketStatus().equalsIgnoreCase("0")) {
                                    // Socket Available
                                    if (socketNo == 1) {
                                        relPoint1.setVisibility(View.VISIBLE);
                                        relPoint1.setBackgroundResource(R.drawable.green_rounded_rect_big);
                                        txtPoint1Status.setText("Ledig");
                                    } else if (socketNo == 2) {
                                        relPoint2.setVisibility(View.VISIBLE);
                                        relPoint2.setBackgroundResource(R.drawable.green_rounded_rect_big);
                                        txtPoint2Status.setText("Ledig");
                                    } else if (socketNo == 3) {
                                        relPoint3.setVisibility(View.VISIBLE);
                                        relPoint3.setBackgroundResource(R.drawable.green_rounded_rect_big);
                                        txtPoint3Status.setText("Ledig");
                                    } else if (socketNo == 4) {
                                        relPoint4.setVisibility(View.VISIBLE);
                                        relPoint4.setBackgroundResource(R.drawable.green_rounded_rect_big);
                                        txtPoint4Status.setText("Ledig");
                                    }
                                } else {
                                    // Socket Not Available
                                    if (socketNo == 1) {
                                        relPoint1.setVisibility(View.VISIBLE);
                                        relPoint1.setBackgroundResource(R.drawable.red_rounded_rect_big);
                                        txtPoint1Status.setText("Optaget");
                                    } else if (socketNo == 2) {
                                        relPoint2.setVisibility(View.VISIBLE);
                                        relPoint2.setBackgroundResource(R.drawable.red_rounded_rect_big);
                                        txtPoint2Status.setText("Optaget");
                                    } else if (socketNo == 3) {
                                        relPoint3.setVisibility(View.VISIBLE);
                                        relPoint3.setBackgroundResource(R.drawable.red_rounded_rect_big);
                                        txtPoint3Status.setText("Optaget");
                                    } else if (socketNo == 4) {
                                        relPoint4.setVisibility(View.VISIBLE);
                                        relPoint4.setBackgroundResource(R.drawable.red_rounded_rect_big);
                                        txtPoint4Status.setText("Optaget");
                                    }
                                }
                                Log.e("Finish Drawing Socket According to Socket Available Status", "Check");
                            }

                        }
                    }
                }
            });
        }
    }

    // On Click here
    public void onClick(View v) {
        // A point tile opens the next screen unless its text is exactly "Optaget", ignoring case,
        // so a tile still showing its layout text also passes.
        switch (v.getId()) {
            case R.id.imgMenu:
                ((HomeActivity) getActivity()).showMenu();
                break;
            case R.id.relPoint1:
                if (socketList != null && socketList.size() > 0
                        && !txtPoint1Status.getText().toString().equalsIgnoreCase("Optaget")) {
                    // Post 1 status is free, You can start charging
                    if (socketList != null && socketList.size() > 0) {
                        for (int i = 0; i < socketList.size(); i++) {
                            // The socket is matched by string equality on its number, whereas
                            // drawBlocks matched tiles by parsed integer. A socket numbered "01"
                            // lights tile 1 but is not found here.
                            if (socketList.get(i).getSocketNumber().equalsIgnoreCase("1")) {
                                goToChargingStartFragment(socketList.get(i));
                            }
                        }
                    }
                }
                break;
            case R.id.relPoint2:
                if (socketList != null && socketList.size() > 0
                        && !txtPoint2Status.getText().toString().equalsIgnoreCase("Optaget")) {
                    // Post 2 status is free, You can start charging
                    if (socketList != null && socketList.size() > 0) {
                        for (int i = 0; i < socketList.size(); i++) {
                            if (socketList.get(i).getSocketNumber().equalsIgnoreCase("2")) {
                                goToChargingStartFragment(socketList.get(i));
                            }
                        }
                    }
                }
                break;
            case R.id.relPoint3:
                if (socketList != null && socketList.size() > 0
                        && !txtPoint3Status.getText().toString().equalsIgnoreCase("Optaget")) {
                    // Post 3 status is free, You can start charging
                    if (socketList != null && socketList.size() > 0) {
                        for (int i = 0; i < socketList.size(); i++) {
                            if (socketList.get(i).getSocketNumber().equalsIgnoreCase("3")) {
                                goToChargingStartFragment(socketList.get(i));
                            }
                        }
                    }
                }
                break;
            case R.id.relPoint4:
                if (socketList != null && socketList.size() > 0
                        && !txtPoint4Status.getText().toString().equalsIgnoreCase("Optaget")) {
                    // Post 4 status is free, You can start charging
                    if (socketList != null && socketList.size() > 0) {
                        for (int i = 0; i < socketList.size(); i++) {
                            if (socketList.get(i).getSocketNumber().equalsIgnoreCase("4")) {
                                goToChargingStartFragment(socketList.get(i));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // Navigate to ChargingStartFragment Screen
    private void goToChargingStartFragment(CarChargingPostSocket socket) {
        // The bundle keys "PostData" and "SocketDetail" are the ones
        // ChargingStartFragment.getBundleData reads.
        final ChargingStartFragment chargingStartFragment = new ChargingStartFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("PostData", chargingPost);
        bundle.putSerializable("SocketDetail", socket);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SelectedChargingSocketCode", socket.getSocketCode());
        // commit() writes synchronously, so the selected socket code is persisted before the next
        // screen is shown.
        editor.commit();
        chargingStartFragment.setArguments(bundle);
        // add keeps this fragment in the container under the new one, and addToBackStack, named
        // after this class, lets Back return here.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .add(R.id.container, chargingStartFragment)
                .addToBackStack(ChargingPointsFragment.class.getSimpleName()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the one currently shown in the shared Coffee state.
        coffee.setSelectedFragment("ChargingPoints");
        // The Handler is bound to the main looper because onResume runs on the main thread.
        // Statuses are fetched again on every resume, 300 ms after it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setUpLayout();
            }
        }, 300);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void update() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * While the static FragmentUtils.sDisableFragmentAnimations flag is set, a zero-duration empty
     * Animation is returned so the fragment leaves instantly. ChargingStartFragment sets this flag
     * while it clears the back stack.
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
