/*
 * Shows a machine's model and price taken from the fragment arguments, and saves the order to the
 * server when Save is tapped. The save runs on a worker thread. When it succeeds, the back stack
 * is cleared and the container is replaced with a receipt fragment that gets the returned
 * OrderHistory. getBundleData must run before setValues, and setReferences must run before the
 * click handler is set.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

public class SaveAoutomatFragment extends BaseFragment implements OnClickListener {
    private Coffee coffee;
    private View rootView;
    private String model;
    private String spotLocation;
    private String status;
    private String price;
    private TextView txtTotal;
    private TextView txtMachineName;
    private View loadingLayout;
    private Button btnSave;
    private String paymentMethod="";
    private String paymentType="";
	private String transactionId = "";
	private String fee = "";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An inflation or setup error is only printed, so rootView may come back null or half set
        // up.
        try {
            rootView = inflater.inflate(R.layout.fragment_save_aoutomat, container, false);
            initComponent(rootView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initComponent(View rootView) {
        initialSetUp();
        getBundleData();
        setReferences(rootView);
        setClickEvents();
        setValues();
    }

    /**
     * The cast requires the host activity to be a HomeActivity.
     */
    private void initialSetUp() {
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();
    }

    /**
     * Arguments are required, and each value is taken as given and may be null when its key is
     * absent.
     */
    private void getBundleData() {
        Bundle bundle = getArguments();
        model = bundle.getString("model");
        spotLocation = bundle.getString("spotLocation");
        status = bundle.getString("status");
        price = bundle.getString("price");
        paymentMethod =bundle.getString("paymentMethod");
        paymentType = bundle.getString("paymentType");
        transactionId = bundle.getString("transactionId");
        fee = bundle.getString("fee");
    }

    private void setReferences (View view){
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
        txtMachineName = (TextView) rootView.findViewById(R.id.txtMachineName);
        btnSave = (Button) rootView.findViewById(R.id.btnSave);
    }

    private void setClickEvents(){
        btnSave.setOnClickListener(this);
    }
    
    private void setValues() {
		// For example, a price of "25" is shown as "25 DKK".
		txtTotal.setText(price + " DKK");
		txtMachineName.setText(model);
    }
    @Override
    public void update() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                saveAutomate();

                break;
            default:
                break;
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		coffee.setSelectedFragment("");
	}

    private void saveAutomate(){
    	// Without an attached activity or a network connection, the tap does nothing and no
    	// message is shown.
    	if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) {
    		loadingLayout.setVisibility(View.VISIBLE);
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				final OrderHistory orderHistory = AteaFacilityServer.saveAutomate(coffee, spotLocation, model, status, price, paymentMethod, paymentType, transactionId, fee);
    				// The activity is checked both before posting and inside the UI runnable
    				// because the fragment may detach while the server call is running.
    				if(getActivity() != null) {
    					getActivity().runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							if(getActivity() == null) {
    								return;
    							}
    							// Only a success value of "1" opens the receipt, and any other
    							// value just hides the overlay.
    							if(orderHistory.getSuccess().equalsIgnoreCase("1")) {
    								// The back stack is cleared before the replace, so this screen
    								// and the screens under it are no longer on it.
    								CommonUtil.clearBackstack(getActivity().getSupportFragmentManager());

    								AutomaterOrderReceiptFragment fragment = new AutomaterOrderReceiptFragment();
    								Bundle bundle = new Bundle();
    								bundle.putSerializable("orderHistory", orderHistory);

    								fragment.setArguments(bundle);
    								getActivity().getSupportFragmentManager()
    								.beginTransaction()
    								.replace(R.id.container, fragment)
    								.commit();
    							}


    							loadingLayout.setVisibility(View.GONE);

    						}
    					});
    				}
    			}
    		}).start();
    	}
    }
}
