/*
 * Runs a vending-machine purchase screen. When the view is created it reads its arguments, sizes a
 * progress wheel to the screen width, starts a thread that animates the wheel, and submits a
 * voucher on a background thread. If an operation id comes back, it saves a pending purchase
 * record and polls the status once a second until FAILED, ERROR, SUCCESSFUL or the view is
 * destroyed. It then fills the wheel on the UI thread and either opens the receipt fragment or
 * shows an error dialog whose OK button returns to the QR scanner. The fields progress, isFailed,
 * paymentCaptured, orderHistory and fragmentDestroyed are written by background threads and read
 * on the UI thread and in onResume. Two SOAP helpers for capturing or deleting a payment are built
 * on CallWebService.
 */
package com.hb.coffee;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.coffee.customviews.ProgressWheel;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.serverutils.XMLParser;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;
import com.splunk.mint.Mint;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProgressViewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance; initialSetUp resets it on each view
     * creation and the polling loop replaces it when the status is EXECUTING.
     */
    public static String statusMessage = "Overføre penge til automaten!";
    ProgressWheel progressWheel;
    boolean running;

    private View rootView, loadingLayout;
    private ProgressBar progressBar;
    /**
     * getBundleData overwrites paymentMethod, transactionId and fee with argument values, which
     * are null for missing keys, so those initial values hold only until then; paymentType keeps
     * "Automat".
     */
    private String amount, paymentMethod = "L%F9ntr%F1k", paymentType = "Automat", imei, tenant, status, userName, password, baseURL, model, spotLocation, transactionId = "", fee = "";
    private Coffee coffee;
    private OrderHistory orderHistory;

    /**
     * Counts wheel steps, with 360 as full; the text is progress / 3.6 truncated, so 180 shows
     * "50%".
     */
    int progress = 0;
    /**
     * Set by the polling thread; onResume and the completion step both require isFailed false and
     * paymentCaptured true before opening the receipt.
     */
    boolean isFailed = false;
    boolean paymentCaptured = false;
    /**
     * Raised in onDestroyView; the polling loop checks it once per iteration to stop asking for
     * status.
     */
    private boolean fragmentDestroyed = false;

    /**
     * Placeholders until initialSetUp copies the real display size; setReferences uses width to
     * size the wheel.
     */
    private int height = 1280, width = 720;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any setup exception is only printed, and rootView is still returned, null if inflation
        // itself failed.
        try {
            rootView = inflater.inflate(R.layout.fragment_progress_view, container, false);
            initComponent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void update() {

    }

    /**
     * The order matters: initialSetUp sets coffee and width before setReferences uses width, and
     * getBundleData and setReferences must both run before setValues starts the threads that use
     * the fields and the wheel.
     */
    private void initComponent () {
        initialSetUp();
        getBundleData();
        setReferences();
        setValues();
    }

    private void initialSetUp () {
        statusMessage = "Overføre penge til automaten!";
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
    }

    private void getBundleData () {
        // getArguments must be non-null here; otherwise every following read throws.
        Bundle bundle = getArguments();
        amount = bundle.getString("amount");
        imei = bundle.getString("imei");
        tenant = bundle.getString("tenant");
        userName = bundle.getString("userName");
        password = bundle.getString("password");
        baseURL = bundle.getString("baseURL");
        paymentMethod = bundle.getString("paymentMethod");
        model = bundle.getString("model");
        spotLocation = bundle.getString("spotLocation");
        transactionId = bundle.getString("transactionId");
        fee = bundle.getString("fee");
    }

    private void setReferences () {
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Both the determinate and indeterminate drawables get the same tint, so either mode shows
        // green.
        int greenColor = getResources().getColor(R.color.coffee_green_button);
        progressBar.getProgressDrawable().setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar);


        // The wheel is square, with each side equal to the screen width minus 20 dp as converted
        // by CommonUtil.dpToPx; with a width of 720 pixels and 40 pixels from dpToPx, it becomes
        // 680 by 680.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width - CommonUtil.dpToPx(getActivity(), 20), width - CommonUtil.dpToPx(getActivity(), 20));
        progressWheel.setLayoutParams(params);
    }

    private void setValues () {
        // The animation takes 358 steps 10 ms apart, so about 3.6 seconds at least; the text is
        // set before progress++, so the last value shown is 357 / 3.6 = 99%, and only the
        // completion step shows 100%.
        Runnable r = new Runnable() {
            @Override
            public void run () {
                // running is true only while the animation loop executes.
                running = true;
                while (progress < 358) {
                    progressWheel.incrementProgress();
                    progressWheel.setText((int) (progress / 3.6) + "%");
                    progress++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                running = false;
            }
        };

        // The animation thread and the voucher submission run at the same time; submitVoucher does
        // not wait for the wheel.
        Thread s = new Thread(r);
        s.start();

        submitVoucher();
    }

    @Override
    public void onClick (View v) {
        // Only the menu button is handled; other ids do nothing.
        switch (v.getId()) {
            case R.id.imgMenu:
                ((HomeActivity) getActivity()).getSlidingMenu().showMenu();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // coffee was set in initialSetUp, which runs before onResume.
        coffee.setSelectedFragment("");
        // Covers a purchase that finished while the fragment was paused: on return it goes
        // straight to the receipt.
        if (!isFailed && paymentCaptured) {
            AutomaterOrderReceiptFragment automaterOrderReceiptFragment = new AutomaterOrderReceiptFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderHistory", orderHistory);
            automaterOrderReceiptFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, automaterOrderReceiptFragment).commit();
        }
    }

    /**
     * Submitting voucher for facility
     */
    private void submitVoucher () {

        // With no activity nothing is submitted. With no network nothing is submitted either, and
        // the error dialog is shown.
        if (getActivity() != null && CommonUtil.isNetworkConnected(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run () {
                    // A blocking network call, which is why it runs on its own thread.
                    String operationId = AteaFacilityServer.submitVoucher(baseURL, imei, amount, tenant, userName, password);
                    // An empty or null operation id ends the flow here. Nothing is saved or
                    // polled, and the error dialog is shown.
                    if (!TextUtils.isEmpty(operationId)) {
                        // Records the purchase as PENDING together with the operation id; the
                        // success flag on the returned record later decides between the receipt
                        // and the error dialog.
                        orderHistory = AteaFacilityServer.vendingPurchaseSaveAutomate(coffee, spotLocation, model, "PENDING", amount, paymentMethod, paymentType, transactionId, fee, "", operationId, "");
                        // Called from the background thread; checkForStatus moves to the UI thread
                        // only to start yet another thread for polling.
                        checkForStatus(operationId);
                    } else if (getActivity() != null) {
                        showMachineDialogWrapper();
                    }
                }
            }).start();
        } else if (getActivity() != null) {
            showErrorDialog();
        }
    }

    /**
     * Periodically check for the status (every 1000 ms)
     */
    private void checkForStatus (final String operationId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    new Thread(new Runnable() {
                        @Override
                        public void run () {
                            try {
                                // This local shadows the field of the same name; the field is
                                // assigned from it after the loop.
                                String status = "PENDING";
                                // If FAILED or ERROR arrives while no activity is attached, the
                                // loop does not break and keeps polling until the view is
                                // destroyed.
                                while (!fragmentDestroyed) {
                                    // Any exception here, including from a null status, skips to
                                    // the catch and then to the completion step with the flags as
                                    // they stand, which leads to the error dialog.
                                    status = AteaFacilityServer.getStatus(baseURL, operationId, tenant, userName, password);
                                    if (status.equalsIgnoreCase("FAILED") || status.equalsIgnoreCase("ERROR")) {
                                        if (getActivity() != null) {
                                            isFailed = true;
                                            break;
                                        }
                                    } else if (status.equalsIgnoreCase("EXECUTING")) {
                                        statusMessage = "Foretag dit valg på automaten";
                                        // EXECUTING does not end the loop; it only asks
                                        // spinHandler to redraw the wheel after 100 ms.
                                        spinHandler.sendEmptyMessageDelayed(0, 100);
                                    } else if (status.equalsIgnoreCase("SUCCESSFUL")) {
                                        // Captured payment
                                        isFailed = false;
                                        // Setting paymentCaptured also lets onResume route to the
                                        // receipt if the fragment resumes later.
                                        paymentCaptured = true;
                                        break;
                                    }
                                    Thread.sleep(1000);
                                }
                                // Keeps the last polled status; it is not reached when the loop
                                // exits through an exception.
                                ProgressViewFragment.this.status = status;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // The completion step runs however the loop ended, whether by status,
                            // destroy or exception, but only while an activity is attached.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run () {
                                        try {
                                            // Jumping to 360 makes the text 360 / 3.6 = 100%
                                            // regardless of where the animation thread stopped.
                                            progress = 360;
                                            progressWheel.setProgress(360);
                                            progressWheel.setText((int) (progress / 3.6) + "%");
                                            progressBar.setVisibility(View.INVISIBLE);

                                            // The receipt needs the save call's success flag "1"
                                            // and a SUCCESSFUL vend. A failed vend, or a SUCCESSFUL
                                            // status with a missing or different flag, shows the
                                            // error dialog.
                                            if (orderHistory != null && !TextUtils.isEmpty(orderHistory.getSuccess()) && !isFailed && paymentCaptured) {
                                                if (orderHistory.getSuccess().equalsIgnoreCase("1")) {
                                                    Mint.logEvent("Vending machine buy complete");

                                                    // Open order receipt fragment
                                                    AutomaterOrderReceiptFragment automaterOrderReceiptFragment = new AutomaterOrderReceiptFragment();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("orderHistory", orderHistory);
                                                    automaterOrderReceiptFragment.setArguments(bundle);
                                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                                    // Pops everything up to and including the first
                                                    // back-stack entry, so the receipt replaces the
                                                    // screen with an empty back stack; an empty stack
                                                    // makes getBackStackEntryAt throw, the catch below
                                                    // handles it, and no receipt is shown.
                                                    FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
                                                    fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                    // The receipt slides in with the left-to-right
                                                    // animation pair.
                                                    fm.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(R.id.container, automaterOrderReceiptFragment).commit();
                                                } else {
                                                    showMachineDialogWrapper();
                                                }

                                            } else {
                                                showMachineDialogWrapper();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
        }
    }

    private void showMachineDialogWrapper () {
        // Posts the dialog to the UI thread because callers run on background threads; getActivity
        // must be non-null, and each caller checks this first.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run () {
                showErrorDialog();
            }
        });
    }

    /**
     * Any message simply invalidates the wheel; the message contents are ignored.
     */
    private Handler spinHandler = new Handler() {
        public void handleMessage (Message msg) {
            progressWheel.invalidate();
        }
    };

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // The polling thread sees this only at its next check, so one more status call and one
        // sleep of up to a second can still happen.
        fragmentDestroyed = true;
    }

    /**
     * Show error dialog when the purchase did not complete
     */
    public void showErrorDialog () {
        final Dialog alertDialog = new Dialog(getActivity(), R.style.AlertDialogCustom);
        // The dialog is not cancelable and its cancel button is hidden below, so OK is the only
        // way out, and OK always leads to the QR scanner.
        alertDialog.setCancelable(false);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.layout_alert);

        final TextView txtTitle = (TextView) alertDialog.findViewById(R.id.txtTitle);
        final TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogCustom;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        // Copying the current attributes first keeps the rest of them, so only width and height
        // change: full screen width and content height.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        txtTitle.setText("Oooops");
        txtMessage.setText("Noget gik desværre galt, og dit køb er blevet annulleret. Prøv venligst igen.");

        final TextView btnOK = (TextView) alertDialog.findViewById(R.id.btnOK);
        btnOK.setText("OK");
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                alertDialog.dismiss();
                showQRCode();
            }
        });

        alertDialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);

        alertDialog.show();
    }

    private void showQRCode () {
        // Replaces the screen 300 ms after the dialog closes; the activity check covers a fragment
        // that detached during the delay, and the back stack is cleared so the scanner is the only
        // entry.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                if (getActivity() != null) {
                    QRCodeScannerFragment qrCodeScannerFragment = new QRCodeScannerFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    CommonUtil.clearBackstack(fm);
                    fm.beginTransaction().replace(R.id.container, qrCodeScannerFragment).commit();
                }
            }
        }, 300);

    }

    /**
     * E-Pay: Capture the pending payment.
     */
    private boolean ePayCapture () {
        // Fills the envelope, posts it through CallWebService, reads the first captureResponse
        // element and returns true only when captureResult equals "true" in any letter case.
        boolean success = false;
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body><capture xmlns=\"https://ssl.ditonlinebetalingssystem.dk/remote/payment\">" +
                "\n<merchantnumber>%s</merchantnumber>" +
                "\n<transactionid>%s</transactionid>" +
                "\n<amount>%s</amount>" +
                "\n<pwd>%s</pwd>" +
                "\n</capture></soap:Body></soap:Envelope>";
        // The four %s slots are filled in order: merchant id from the application object,
        // transactionId, amount and password.
        String requestEnvelope = String.format(envelope, coffee.getMerchantId(), transactionId, amount, password);
        String result = CallWebService("https://ssl.ditonlinebetalingssystem.dk/remote/payment.asmx?WSDL", "https://ssl.ditonlinebetalingssystem.dk/remote/payment/capture", requestEnvelope);
        Log.e("Result", result);
        XMLParser parser = new XMLParser();
        // Only the first captureResponse element is read; pbsResponse and epayresponse are only
        // logged.
        Element e = (Element) parser.getDomElement(result).getElementsByTagName("captureResponse").item(0);
        String captureResult = parser.getValue(e, "captureResult");
        String pbsResponse = parser.getValue(e, "pbsResponse");
        String ePayResponse = parser.getValue(e, "epayresponse");
        Log.e("Capture Result", captureResult);
        Log.e("pbsResponse", pbsResponse);
        Log.e("ePayResponse", ePayResponse);
        if (captureResult.equalsIgnoreCase("true")) {
            success = true;
        }
        return success;
    }

    /**
     * E-Pay: Delete pending the payment.
     */
    private boolean ePayDelete () {
        // Works like ePayCapture but sends a delete request with three values, with no amount, and
        // returns true only when deleteResult equals "true" in any letter case.
        boolean success = false;
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body><delete xmlns=\"https://ssl.ditonlinebetalingssystem.dk/remote/payment\">" +
                "\n<merchantnumber>%s</merchantnumber>" +
                "\n<transactionid>%s</transactionid>" +
                "\n<pwd>%s</pwd>" +
                "\n</delete></soap:Body></soap:Envelope>";
        String requestEnvelope = String.format(envelope, coffee.getMerchantId(), transactionId, password);
        String result = CallWebService("https://ssl.ditonlinebetalingssystem.dk/remote/payment.asmx?WSDL", "https://ssl.ditonlinebetalingssystem.dk/remote/payment/delete", requestEnvelope);
        Log.e("Result", result);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(result).getElementsByTagName("deleteResponse");
        Element e = (Element) nl.item(0);
        String deleteResult = parser.getValue(e, "deleteResult");
        String ePayResponse = parser.getValue(e, "epayresponse");
        Log.e("deleteResult", deleteResult);
        Log.e("ePayResponse", ePayResponse);
        if (deleteResult.equalsIgnoreCase("true")) {
            success = true;
        }
        return success;
    }

    /**
     * POSTs a SOAP envelope with the given action header and returns the response body as text; a
     * new client is created for each call and shut down afterwards, and any exception is logged
     * and yields "".
     */
    String CallWebService(String url, String soapAction, String envelope) {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // request parameters
        HttpParams params = httpClient.getParams();
        // The connection attempt fails after 10 seconds, and a read that waits longer than 15
        // seconds for data fails.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        // set parameter
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

        // POST the envelope
        HttpPost httppost = new HttpPost(url);
        // add headers
        httppost.setHeader("soapaction", soapAction);
        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");

        String responseString = "";
        try {

            // the entity holds the request
            HttpEntity entity = new StringEntity(envelope);
            httppost.setEntity(entity);

            // Response handler
            ResponseHandler rh = new ResponseHandler() {
                // invoked when client receives response
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {

                    // get response entity
                    HttpEntity entity = response.getEntity();

                    // read the response as byte array
                    StringBuffer out = new StringBuffer();
                    // The body is read fully into memory and decoded with the platform's default
                    // charset.
                    byte[] b = EntityUtils.toByteArray(entity);

                    // write the response byte array to a string buffer
                    out.append(new String(b, 0, b.length));
                    return out.toString();
                }
            };

            // execute hands the response to rh and returns the string it built.
            responseString = httpClient.execute(httppost, rh).toString();

        } catch (Exception e) {
            Log.v("exception", e.toString());
        }

        // close the connection
        httpClient.getConnectionManager().shutdown();
        return responseString;
    }
}
