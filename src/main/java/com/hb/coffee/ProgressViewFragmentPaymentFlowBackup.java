/*
 * Runs one vending-machine purchase: it reads order and credential values from the fragment
 * arguments, animates a progress wheel on one background thread, and submits a voucher to the
 * facility server on another. The submit thread gets an operation id and records a PENDING order.
 * Then checkForStatus polls the server once a second until the machine reports success or failure,
 * an exception occurs, or the view is destroyed. On success it either captures the card payment
 * with a SOAP call or, for two named payment methods, confirms the amount paid at the machine. It
 * then fills the wheel and replaces itself with the receipt fragment. The fields isFailed,
 * paymentCaptured, orderHistory and progress are written by worker threads and read on the UI
 * thread and in onResume, and errors show a dialog that leads back to the QR scanner.
 */
package com.hb.coffee;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.Locale;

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

/**
 * Handles clicks itself, but onClick reacts only to the menu image.
 */
public class ProgressViewFragmentPaymentFlowBackup extends BaseFragment implements View.OnClickListener 
{
    /** Root view of the fragment */
    private View rootView;
    
    /**
     * Application object, set in initialSetUp before any server call; it supplies the merchant id
     * for SOAP calls and is passed to every save call.
     */
    private Coffee coffee;
    
    /** Layout for loading spinner */
    private View loadingLayout;
    
    /** Progress wheel as seen in UI */
    ProgressWheel progressWheel;
    
    /** Amount to pay */
    private String amount;
    
    /**
     * Device and login values copied from the arguments; tenant, userName and password go with
     * every facility-server call, and password is also put into the SOAP envelopes.
     */
    private String imei;
    private String tenant;
    private String userName;
    private String password;
    private String baseURL;
    /**
     * Whatever this starts as, getBundleData overwrites it with the "paymentMethod" argument,
     * which decides between capture and confirm once the machine reports success.
     */
    private String paymentMethod = "L%F9ntr%F1k";
    /**
     * Fixed value sent as the payment type with each saveAutomate call.
     */
    private String paymentType = "Automat";
    private String model;
    private String spotLocation;
    /**
     * Last status seen by the polling loop, copied here only when the loop exits without an
     * exception; saveAutomate sends it to the server.
     */
    private String status;
    
    /**
     * The empty defaults are replaced by the arguments; transactionId identifies the card
     * transaction in the capture and delete envelopes.
     */
    private String transactionId = "";
    private String fee = "";
    
    /**
     * Order created on the submit thread before polling starts; the confirm branch reads its order
     * id and sets its total, and it is handed to the receipt fragment.
     */
    private OrderHistory orderHistory;
    
    /** Progress of the wheel, 360 is complete */
    int progress = 0;
    
    /** Whether the machine reported a failure */
    boolean isFailed = false;
    
    /** Whether finally the payment was captured/completed */
    boolean paymentCaptured = false;
    
    /** Stops the status polling loop when set */
    private boolean fragmentDestroyed = false;
    
    /** Status text shown to the user */
    public static String statusMessage = "Overfør penge til automaten!";

    /**
     * An exception during inflation or setup is printed and swallowed, so the fragment may show a
     * view whose setup stopped part way, or none if inflation itself failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        try
        {
            // Inflate the layout for this Fragment
            rootView = inflater.inflate(R.layout.fragment_progress_view, container, false);
            initComponent(rootView);
        }
        catch (Exception exception) 
        {
            exception.printStackTrace();
        }
        return rootView;
    }

    /**
     * Order matters: coffee and the argument fields must be set before setValues, because
     * setValues starts the voucher submission that uses them.
     */
    private void initComponent(View rootView) 
    {
        initialSetUp();
        getBundleData();
        setReferences(rootView);
        setValues();
    }

    /**
     * statusMessage is static and outlives earlier purchases, so it is reset to the opening text
     * each time the view is built.
     */
    private void initialSetUp()
    {
        statusMessage = "Overfør penge til automaten!";
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();
    }
    
    /**
     * Needs non-null arguments; a missing key leaves its field null, and the later string
     * comparisons and server calls take that null as it is.
     */
    private void getBundleData()
    {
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

    /**
     * Looks the view up on the rootView field rather than the parameter; loadingLayout is shown
     * and hidden only by saveAutomate.
     */
    private void setReferences(View view) 
    {
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
    }

    /**
     * Sizes the wheel as a square whose side is the screen width less dpToPx(20), starts the
     * animation thread, then submits the voucher. Example: on a 1080-pixel-wide screen where
     * dpToPx returns 60, the wheel is 1020 by 1020.
     */
    private void setValues() 
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width - CommonUtil.dpToPx(getActivity(), 20), width - CommonUtil.dpToPx(getActivity(), 20));
        progressWheel.setLayoutParams(params);
        
        // Animate the wheel on a background thread while the voucher is submitted
        Runnable r =  new Runnable() {
            public void run() {
                // Step the wheel up to 358 of 360, 10 ms per step
                running = true;
                // 358 steps of 10 ms take about 3.6 seconds; stopping below 360 keeps the wheel
                // short of full until the polling thread's final step sets it to 360.
                while (progress < 358) {
                    progressWheel.incrementProgress();
                    // The text is set before progress is incremented, so it shows whole percent of
                    // the previous step: progress 180 gives 180/3.6 = 50%, and the last value,
                    // 357, gives 99%.
                    progressWheel.setText((int)(progress/3.6)+"%");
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
        Thread s = new Thread(r);
        s.start();
                
        // Called on the UI thread right after the animation starts; submitVoucher moves its
        // blocking calls onto its own thread.
        submitVoucher();
    }
    
    boolean running = false; // True if the progress wheel is already running

    /**
     * Does nothing; the screen is driven by the animation and polling threads instead.
     */
    @Override
    public void update() 
    {
    }

    
    @Override
    public void onClick(View v) 
    {
        // Only the menu image has an action, opening the sliding menu; any other id falls to the
        // empty default.
        switch (v.getId()) 
        {
        case R.id.imgMenu:
            ((HomeActivity) getActivity()).getSlidingMenu().showMenu();
            break;


        default:
            break;
        }
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // Clears the selected fragment name kept on the application object.
        coffee.setSelectedFragment("");  

        // Repeats the receipt navigation of the polling thread's final step, so a completed
        // purchase still leads to the receipt on return, for example when that step's commit threw
        // while the fragment was paused and the exception was caught.
        if(!isFailed && paymentCaptured) 
        {
            AutomaterOrderReceiptFragment automaterOrderReceiptFragment = new AutomaterOrderReceiptFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderHistory", orderHistory);
            automaterOrderReceiptFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, automaterOrderReceiptFragment).commit();
        }
    }
    
    /**
     * Calls run in this order: submitVoucher on the server returns the operation id, saveAutomate
     * records a PENDING order, and checkForStatus is then started from the UI thread with that id.
     * Nothing happens when the fragment is no longer attached.
     */
    private void submitVoucher()
        {
            if(getActivity() != null) {
                // Without a network connection no voucher is submitted and no status is polled, and
                // the error dialog is shown.
                if(CommonUtil.isNetworkConnected(getActivity())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Both server calls block, so they run here; orderHistory must be set
                            // before polling starts because the confirm branch reads its order id.
                            final String operationId = AteaFacilityServer.submitVoucher(baseURL, imei, amount, tenant, userName, password);
                            orderHistory = AteaFacilityServer.saveAutomate(coffee, spotLocation, model, "PENDING", amount, paymentMethod, paymentType, transactionId, fee);

                            // The fragment may have been detached while the calls ran; polling
                            // starts only while an activity is still present.
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkForStatus(operationId);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    showErrorDialog();
                }
            }
        }
        
        /**
         * Starts the polling thread and, when it ends, posts the final UI step that completes the
         * wheel and opens the receipt if the payment went through.
         */
        private void checkForStatus(final String operationId)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This local shadows the status field and starts as PENDING so a loop that
                        // never runs still leaves a defined value.
                        String status = "PENDING";
                        // Polls once a second. PENDING, EXECUTING and unknown statuses keep the
                        // loop going. SUCCESSFUL ends it, as does FAILED or ERROR while attached to
                        // an activity. An exception also ends it, shows the error dialog and falls
                        // through to the final UI step.
                        while(!fragmentDestroyed) {
                            status = AteaFacilityServer.getStatus(baseURL, operationId, tenant, userName, password);
                            if(status.equalsIgnoreCase("FAILED") || status.equalsIgnoreCase("ERROR")) {
                                if(getActivity() != null) {
                                    showMachineDialogWrapper();
                                    // Setting isFailed blocks the receipt in both the final UI
                                    // step and onResume.
                                    isFailed = true;
                                    break;
                                }
                            }
                            else if(status.equalsIgnoreCase("EXECUTING")) {
                                // Replaces the shared static status text once the machine starts
                                // executing; the handler message redraws the wheel on the main
                                // thread 100 ms later.
                                statusMessage = "Foretag dit valg på automaten";
                                
                                // Redraw the wheel
                                spinHandler.sendEmptyMessageDelayed(0, 100);
                            }
                            else if(status.equalsIgnoreCase("SUCCESSFUL")) {
                                isFailed = false;
                                // Any payment method other than these two is captured as a card
                                // transaction; a false result keeps paymentCaptured false and
                                // shows the error dialog.
                                if(!paymentMethod.equalsIgnoreCase("Løntræk") && !paymentMethod.equalsIgnoreCase("Afdeling")) {
                                    paymentCaptured = ePayCapture();
                                    if(!paymentCaptured){
                                        showPaymentCaptureFailDialog();
                                    }
                                }
                                // Løntræk and Afdeling: confirm the amount paid at the machine instead of capturing
                                else {
                                    final String[] array = AteaFacilityServer.getTotalPaidAmount(baseURL, operationId, tenant, userName, password);
                                    // The first element is read as an amount in hundredths and
                                    // shown with two decimals; Locale.US keeps a dot as separator.
                                    // Example: "2550" gives 25.5 and then "25.50".
                                    Double dTotalPaidAmount =  Double.parseDouble(array[0]);
                                    dTotalPaidAmount = dTotalPaidAmount / 100;
                                    final String totalPaidAmount = String.format(Locale.US, "%.2f", dTotalPaidAmount);
                                    orderHistory.setTotalAmount(totalPaidAmount);
                                    
                                    // Confirms the order with the formatted total and the second
                                    // element returned by getTotalPaidAmount.
                                    final String result = AteaFacilityServer.saveAutomateConfirm(coffee, orderHistory.getOrderId(), totalPaidAmount, "confirm", array[1]);
                                    // Only a result of "1" marks the payment as done. Any other
                                    // result leaves paymentCaptured false, so no receipt is shown
                                    // and the error dialog appears.
                                    if(result.equalsIgnoreCase("1")) {
                                        paymentCaptured = true;
                                    } else {
                                        showPaymentCaptureFailDialog();
                                    }
                                }
                                // A SUCCESSFUL status always ends polling, whether capture or
                                // confirm worked or not; the outcome is left in paymentCaptured.
                                break;
                            }
                            // One-second pause between polls; an interruption lands in the catch
                            // below like any other exception.
                            Thread.sleep(1000);
                        }
                        // Qualified so the fragment's field, not the local, receives the final
                        // status.
                        ProgressViewFragmentPaymentFlowBackup.this.status = status;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        if(getActivity() != null) {
                            showMachineDialogWrapper();
                        }
                    }
                    // Runs after any exit from the loop while an activity is attached, so the
                    // wheel is filled even when the purchase failed; only the receipt depends on
                    // the outcome.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 360/3.6 is 100, so the wheel reads 100% whatever the
                                    // outcome.
                                    progress = 360;
                                    progressWheel.setProgress(360);
                                    progressWheel.setText((int)(progress/3.6)+"%");
                                    // The receipt opens only if no failure status was seen and the
                                    // capture or confirm succeeded; an analytics event is logged
                                    // first.
                                    if(!isFailed && paymentCaptured) {
                                        Mint.logEvent("Vending machine buy complete");
                                        AutomaterOrderReceiptFragment automaterOrderReceiptFragment = new AutomaterOrderReceiptFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("orderHistory", orderHistory);
                                        automaterOrderReceiptFragment.setArguments(bundle);
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, automaterOrderReceiptFragment).commit();
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        
        /**
         * Records the order with the last polled status on a worker thread while the loading
         * layout is visible. A success value of "1" clears the back stack and opens the receipt
         * with the order returned by this call; the loading layout is hidden either way.
         */
        private void saveAutomate()
        {
            loadingLayout.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final OrderHistory orderHistory = AteaFacilityServer.saveAutomate(coffee, spotLocation, model, status, amount, paymentMethod, paymentType, transactionId, fee);
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(orderHistory.getSuccess().equalsIgnoreCase("1")) {
                                    CommonUtil.clearBackstack(getActivity().getSupportFragmentManager());
                                    AutomaterOrderReceiptFragment automaterOrderReceiptFragment = new AutomaterOrderReceiptFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("orderHistory", orderHistory);
                                    automaterOrderReceiptFragment.setArguments(bundle);
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, automaterOrderReceiptFragment).commit();
                                }
                                loadingLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();
        }
        
        /**
         * Called from the polling thread, so it posts the dialog to the UI thread; the caller
         * checks that an activity is attached.
         */
        private void showMachineDialogWrapper()
        {
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    showErrorDialog();
                }
            });
        }
        
        /**
         * Posts the same error dialog to the UI thread after a failed capture or confirm.
         */
        private void showPaymentCaptureFailDialog()
        {
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    showErrorDialog();
                }
            });
        }
        
        @Override
        public void onDestroyView() 
        {
            super.onDestroyView();
            // Checked at the top of each poll, so polling stops within about a second after a
            // request already in progress returns.
            fragmentDestroyed = true;
        }

        /**
         * Builds a non-cancelable, full-width dialog whose Cancel button is hidden, so OK is the
         * only way out. OK shows the menu and, 300 ms later, clears the back stack and replaces
         * the content with the QR scanner.
         */
        public void showErrorDialog()
        {
            final Dialog alertDialog = new Dialog(this.getActivity(),R.style.AlertDialogCustom);
            alertDialog.setCancelable(false);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.layout_alert);
            TextView txtTitle   = (TextView) alertDialog.findViewById(R.id.txtTitle);
            TextView txtMessage = (TextView) alertDialog.findViewById(R.id.txtMessage);

            alertDialog.getWindow().getAttributes().windowAnimations = R.style.AlertDialogCustom;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            txtTitle.setText("Oooops");
            txtMessage.setText("Noget gik desværre galt, og dit køb er blevet annulleret. Prøv venligst igen.");

            TextView btnOK = (TextView) alertDialog.findViewById(R.id.btnOK);
            btnOK.setText("OK");
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                    ((HomeActivity)getActivity()).showMenu();
                    // The Handler is created here on the main thread, so the delayed replacement
                    // also runs there.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            QRCodeScannerFragment qrCodeScannerFragment = new QRCodeScannerFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            CommonUtil.clearBackstack(fm);
                            fm.beginTransaction().replace(R.id.container, qrCodeScannerFragment).commit();
                        }
                    }, 300);
                }
            });        
            
            TextView btnCancel = (TextView) alertDialog.findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.GONE);
            alertDialog.show();
        }
        
        /**
         * Fills the capture envelope with merchant id, transaction id, amount and password, posts
         * it, and reads the captureResponse element. It returns true only when captureResult
         * equals "true", ignoring case; the response codes are only logged, and any parsing
         * exception reaches checkForStatus's catch.
         */
        private boolean ePayCapture()
        {
            boolean success = false;

            String captureEnvelopeFormat = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><capture xmlns=\"https://ssl.ditonlinebetalingssystem.dk/remote/payment\">\n"+
                    "<merchantnumber>%s</merchantnumber>\n"+
                    "<transactionid>%s</transactionid>\n"+
                    "<amount>%s</amount>\n"+
                    "<pwd>%s</pwd>\n"+
                    "</capture></soap:Body></soap:Envelope>";
            
            // The amount is inserted exactly as it came from the arguments.
            String requestEnvelope = String.format(captureEnvelopeFormat, coffee.getMerchantId(), transactionId, amount, password);
            
            final String ePayCaptureUrl = "https://ssl.ditonlinebetalingssystem.dk/remote/payment.asmx?WSDL";
            final String ePayCaptureMethod = "https://ssl.ditonlinebetalingssystem.dk/remote/payment/capture";
            
            String result = CallWebService(ePayCaptureUrl, ePayCaptureMethod, requestEnvelope);
            Log.e("Result",result);

             // Capture Result
             XMLParser parser = new XMLParser();
             NodeList nl1 = parser.getDomElement(result).getElementsByTagName("captureResponse");
             Element e1 = (Element) nl1.item(0);

             String captureResult  = parser.getValue(e1, "captureResult");
             String pbsResponse  = parser.getValue(e1, "pbsResponse");
             String ePayResponse  = parser.getValue(e1, "epayresponse");

             Log.e("Capture Result",captureResult);
             Log.e("pbsResponse", pbsResponse);
             Log.e("ePayResponse", ePayResponse);
             
             if(captureResult.equalsIgnoreCase("true"))
             {
                 success = true;
             }
            return success;
        }
        
        /**
         * Same pattern as ePayCapture for a delete request, without an amount; true only when
         * deleteResult equals "true", ignoring case.
         */
        private boolean ePayDelete()
        {
            boolean success = false;

            String deleteEnvelopeFormat = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><delete xmlns=\"https://ssl.ditonlinebetalingssystem.dk/remote/payment\">\n"+
                    "<merchantnumber>%s</merchantnumber>\n"+
                    "<transactionid>%s</transactionid>\n"+
                    "<pwd>%s</pwd>\n"+
                    "</delete></soap:Body></soap:Envelope>";
            
            String requestEnvelope = String.format(deleteEnvelopeFormat , coffee.getMerchantId(), transactionId, password);
            
            final String ePayDeleteUrl = "https://ssl.ditonlinebetalingssystem.dk/remote/payment.asmx?WSDL";
            final String ePayDeleteMethod = "https://ssl.ditonlinebetalingssystem.dk/remote/payment/delete";
            
            String result = CallWebService(ePayDeleteUrl, ePayDeleteMethod, requestEnvelope);
            Log.e("Result",result);
            
            // Delete original capture info of transaction
            XMLParser parser = new XMLParser();
            NodeList nl = parser.getDomElement(result).getElementsByTagName("deleteResponse");
            Element e = (Element) nl.item(0);

            String deleteResult  = parser.getValue(e, "deleteResult");
            String ePayResponse  = parser.getValue(e, "epayresponse");

             Log.e("deleteResult",deleteResult);
             Log.e("ePayResponse",ePayResponse);
             
             if(deleteResult.equalsIgnoreCase("true"))
             {
                 success = true;
             }
            return success;
        }
        
        /** Redraws the wheel */
        private Handler spinHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                progressWheel.invalidate();
            };
        };

        /**
         * POSTs the envelope with the given SOAP action header, with a 10-second connect and
         * 15-second read timeout. The response body is returned as text; any exception is logged
         * and gives an empty string, which callers then try to parse.
         */
        String CallWebService(String url, String soapAction, String envelope) 
        {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            // request parameters
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            // set parameter
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

            // POST the envelope
            HttpPost httppost = new HttpPost(url);
            // add headers
            httppost.setHeader("soapaction", soapAction);
            httppost.setHeader("Content-Type", "text/xml; charset=utf-8");

            // the entity holds the request
            String responseString = "";
            HttpEntity entity = null;
              try
              {
                  entity = new StringEntity(envelope);
                  httppost.setEntity(entity);

                   // Response handler
                  ResponseHandler rh =new ResponseHandler() 
                  {
                      public String handleResponse( HttpResponse response) throws ClientProtocolException, IOException 
                      {
                          HttpEntity entity = response.getEntity();
                          StringBuffer out = new StringBuffer();
                          byte[] b = EntityUtils.toByteArray(entity);
                          // Decodes the bytes with the platform default charset, not the charset
                          // the response declares.
                          out.append(new String(b, 0, b.length));
                          return out.toString();
                      }
                  };
                  // The raw ResponseHandler makes execute return Object, so toString turns it back
                  // into the string built above.
                  responseString = httpClient.execute(httppost, rh).toString();
              }
              catch (Exception e) 
              {
                  Log.v("exception", e.toString());
              }

            // shutdown connection
            httpClient.getConnectionManager().shutdown();
            return responseString;
        }
    }
