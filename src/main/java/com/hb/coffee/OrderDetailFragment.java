/*
 * Shows one past order, read from the fragment arguments under "OrderHistory", and lets the user
 * share a screenshot of it. onCreateView inflates the layout and runs setup in a fixed order: host
 * setup, reading the order, looking up containers, wiring the send button, then normalising the
 * payment method and posting setUpLayout 100 ms later. setUpLayout picks a section by the order's
 * area ("Abonnementer", "Automater", "Ladestander" or any other value for the product cart), fills
 * in DKK prices, and reveals the receipt 200 ms after that. When the device is online, the send
 * button renders the screenshot region to a JPEG on external storage and offers it through a share
 * chooser addressed to the application's stored email.
 */
package com.hb.coffee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.model.OrderAutomater;
import com.hb.coffee.model.OrderCarCharging;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.OrderSubscription;
import com.hb.coffee.model.OrderedProduct;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Fragment that fills the order receipt from one OrderHistory and handles the single send button.
 */
public class OrderDetailFragment extends BaseFragment
    implements View.OnClickListener {

    /********************************* UI Variables *******************************/

    private View rootView;
    /**
     * Containers looked up once in setReferences and used later by the delayed layout code;
     * lnrCarChargeOrder is the car-charging block.
     */
    private LinearLayout lnrReceipt, lnrProducts, lnrCarChargeOrder;

    /***************************** Private Variables ******************************/

    private OrderHistory orderHistory;


    /**
     * Application object, set in initialSetUp; onResume uses it, and onResume runs after
     * onCreateView has set it.
     */
    private Coffee coffee;

    /******************************* Initialization *******************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_order_detail1, container, false);
            initComponent(rootView);
        } catch (Exception e) {
            // Any setup failure is only printed, and the view is still returned; if inflation
            // itself failed, rootView stays null.
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * The order matters: orderHistory must be read before setValues, and the containers must be
     * looked up before the delayed setUpLayout uses them. With no bundle, orderHistory stays null
     * and setValues throws, which the catch in onCreateView prints.
     */
    private void initComponent(View rootView) {
        initialSetUp();
        getBundleData();
        setReferences(rootView);
        setClickEvents();
        setValues();
    }

    /**
     * The host must be a HomeActivity, or the cast throws ClassCastException.
     */
    private void initialSetUp() {
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();
    }

    private void getBundleData() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            try {
                // The argument must be an OrderHistory stored as Serializable; a wrong type is
                // caught and printed, leaving orderHistory null.
                orderHistory = (OrderHistory) bundle.getSerializable("OrderHistory");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setReferences(View view) {
        lnrReceipt = (LinearLayout) rootView.findViewById(R.id.lnrReceipt);
        lnrProducts = (LinearLayout) rootView.findViewById(R.id.lnrProducts);
        lnrCarChargeOrder = (LinearLayout) rootView.findViewById(R.id.lnrCarCharger);
    }

    private void setClickEvents() {
        rootView.findViewById(R.id.btnSend).setOnClickListener(this);
    }

    private void setValues() {
        // The payment method is normalised before the layout reads it: a value matching the
        // literal below, ignoring case, is replaced with "Løntræk" so that the later checks
        // against that name match.
        String method = orderHistory.getPaymentMethod();
        if (method.equalsIgnoreCase("L%F9ntr%F1k"))
            method = "Løntræk";
        orderHistory.setPaymentMethod(method);
        // The layout is filled in about 100 ms later on the handler's thread, after onCreateView
        // has returned the view; a screen left by then is not filled in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    setUpLayout();
                }
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's name on the application each time it becomes visible again.
        coffee.setSelectedFragment("OrderDetail");
    }

    private void setUpLayout() {

        // A fee of "-" or empty becomes "0", so it formats as "0.00 DKK" and the sum below adds
        // zero instead of failing in Float.parseFloat.
        if(orderHistory.getFee().equalsIgnoreCase("-")|| orderHistory.getFee().equalsIgnoreCase("")){
            orderHistory.setFee("0");
        }
        ((TextView) rootView.findViewById(R.id.txtArea)).setText(orderHistory.getArea());

        ((TextView) rootView.findViewById(R.id.txtOrderNo)).setText("Ordre nr." + orderHistory.getOrderCode());
        ((TextView) rootView.findViewById(R.id.txtFee)).setText(getPriceInDecimalString(orderHistory.getFee()) + " DKK");
        if (!orderHistory.getFee().equalsIgnoreCase("")) {
            // Example: total "40" and fee "5" give 45.0, which becomes "45.00", then "45.00 DKK",
            // and finally "45 DKK" once ".00" is removed. A non-numeric total throws
            // NumberFormatException here, and it is not caught.
            String totalAmount = getPriceInDecimalString("" + (Float.parseFloat(orderHistory.getTotalAmount()) + Float.parseFloat(orderHistory.getFee()))) + " DKK";
            if (!TextUtils.isEmpty(totalAmount)) {

                if (totalAmount.contains(".00")){
                    totalAmount = totalAmount.replace(".00","");
                }
                ((TextView) rootView.findViewById(R.id.txtTotal)).setText(totalAmount);

            }
        }else {
            String totalAmount = getPriceInDecimalString((Float.parseFloat(orderHistory.getTotalAmount())) + " DKK");
            if (!TextUtils.isEmpty(totalAmount)) {

                if (totalAmount.contains(".00")){
                    totalAmount = totalAmount.replace(".00","");
                }
                ((TextView) rootView.findViewById(R.id.txtTotal)).setText(totalAmount);
            }


        }

        // For the salary and department payment methods, the fee and transaction rows are hidden,
        // since no card payment took place.
        if (orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary")||orderHistory.getPaymentMethod().equalsIgnoreCase("Afdeling")||orderHistory.getPaymentMethod().equalsIgnoreCase("Løntræk")) {
            rootView.findViewById(R.id.relFee).setVisibility(View.GONE);
            rootView.findViewById(R.id.relTransaction).setVisibility(View.GONE);

        }
        LinearLayout lnrSubscription = (LinearLayout) rootView.findViewById(R.id.lnrSubscription);
        LinearLayout lnrCart = (LinearLayout) rootView.findViewById(R.id.lnrCart);
        LinearLayout lnrAutomater = (LinearLayout) rootView.findViewById(R.id.lnrAutomater);

        // Exactly one of the three sections is made visible, chosen by area; the car-charging and
        // default branches both reuse the cart section.
        if (orderHistory.getArea().equalsIgnoreCase("Abonnementer")) {
            lnrSubscription.setVisibility(View.VISIBLE);
            lnrCart.setVisibility(View.GONE);
            lnrAutomater.setVisibility(View.GONE);

            // The subscription section has its own transaction row, so it is hidden separately for
            // the same three payment methods.
            if (orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary")||orderHistory.getPaymentMethod().equalsIgnoreCase("Afdeling")||orderHistory.getPaymentMethod().equalsIgnoreCase("Løntræk")) {

                lnrSubscription.findViewById(R.id.relTransaction).setVisibility(View.GONE);

            }
            ((TextView) lnrSubscription.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
            ((TextView) lnrSubscription.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
            // Without subscription data, the start and end dates keep their layout defaults and no
            // product row is added.
            if (orderHistory.getOrderSubscription() != null) {
                ((TextView) lnrSubscription.findViewById(R.id.txtStartDate)).setText(orderHistory.getOrderSubscription().getStartDate());
                ((TextView) lnrSubscription.findViewById(R.id.txtEndDate)).setText(orderHistory.getOrderSubscription().getEndDate());
            }
            ((TextView) lnrSubscription.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());

            // Clears any rows already in the product list before the single subscription row is
            // added.
            lnrProducts.removeAllViews();


            if (orderHistory.getOrderSubscription() != null) {

                View view = getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);
                ((TextView) view.findViewById(R.id.txtItem)).setText("1 X " + orderHistory.getOrderSubscription().getSubscription());
                ((TextView) view.findViewById(R.id.txtPrice)).setText(getTotalAmountStringForAbbonementer(orderHistory.getOrderSubscription()));
                lnrProducts.addView(view);
            }


        } else if (orderHistory.getArea().equalsIgnoreCase("Automater")) {
            lnrSubscription.setVisibility(View.GONE);
            lnrCart.setVisibility(View.GONE);
            lnrAutomater.setVisibility(View.VISIBLE);

            if (orderHistory.getOrderAutomater() != null) {
                ((TextView) lnrAutomater.findViewById(R.id.txtAutomate)).setText(orderHistory.getOrderAutomater().getDeviceName());

            }

            ((TextView) lnrAutomater.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
            ((TextView) lnrAutomater.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());

            // For "Automater", one fixed-label row is added only when device data exists;
            // otherwise the product list is left as it was.
            if (orderHistory.getOrderAutomater() != null) {
                lnrProducts.removeAllViews();

                View view = getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);
                ((TextView) view.findViewById(R.id.txtItem)).setText("1 X Overførelse a");
                ((TextView) view.findViewById(R.id.txtPrice)).setText(getTotalAmountString(orderHistory.getOrderAutomater()));
                lnrProducts.addView(view);
            }
        }
       else if (orderHistory.getArea().equalsIgnoreCase("Ladestander")) {

           // The car-charging block is shown only when charging data exists; otherwise it is
           // hidden, and the cart section shows only the layout defaults.
           OrderCarCharging orderCarCharge = orderHistory.getOrderCarCharging();
               lnrCart.setVisibility(View.VISIBLE);
               lnrSubscription.setVisibility(View.GONE);
               lnrAutomater.setVisibility(View.GONE);
               if (orderCarCharge != null) {
                   lnrProducts.removeAllViews();
                   lnrCarChargeOrder.setVisibility(View.VISIBLE);
                   ((TextView) rootView.findViewById(R.id.txtOrderTotal)).setText("Pris for opladning:");
                   if (!TextUtils.isEmpty(orderCarCharge.getChargerName())) {
                       ((TextView) lnrCarChargeOrder.findViewById(R.id.txtCarChargerName)).setText("1 X " + orderCarCharge.getChargerName());
                   }

                   // Example: "12.00" shows as "12 DKK" and "12.50" as "12.50 DKK"; an empty price
                   // leaves the field untouched.
                   String totalChargeAmount = orderCarCharge.getTotalPrice();
                   if (!TextUtils.isEmpty(totalChargeAmount)) {
                       if (totalChargeAmount.contains(".00"))
                           ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargePrice)).setText(totalChargeAmount.replace(".00","") + " DKK");
                       else
                           ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargePrice)).setText(totalChargeAmount + " DKK");

                   }
                   String chargeDuration = orderCarCharge.getChargingDuration();

                   if (!TextUtils.isEmpty(chargeDuration)) {
                       int dChargeDurationHour;
                       int dChargeDurationMin;
                       double ChargeDuration;
                       ChargeDuration = Double.valueOf(chargeDuration);
                       // Splits the value into whole hours and the remaining minutes: 135 gives
                       // 2:15m, 125 gives 2:05m, and 45 gives 45m. A non-numeric value makes
                       // Double.valueOf throw NumberFormatException.
                       dChargeDurationHour = (int) ((ChargeDuration - (ChargeDuration % 60)) / 60);
                       dChargeDurationMin = (int) (ChargeDuration % 60);

                       if (dChargeDurationHour > 0) {
                           chargeDuration = String.format(Locale.US, "%d:%02dm", dChargeDurationHour, dChargeDurationMin);
                       } else {
                           chargeDuration = dChargeDurationMin + "m";
                       }

                       ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargetime)).setText(chargeDuration);
                   }

                   // The used energy is shown as received, with " kWh" appended.
                   String chardedWatt = orderCarCharge.getUsedKW();
                   if (!TextUtils.isEmpty(chardedWatt)) {
                       ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargeWatt)).setText(chardedWatt + " kWh");
                   }

                   // Transaction, payment method and date go into the cart section, whose
                   // start-date row is hidden for car charging.
                   if (orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary")||orderHistory.getPaymentMethod().equalsIgnoreCase("Afdeling")||orderHistory.getPaymentMethod().equalsIgnoreCase("Løntræk")) {

                       lnrCart.findViewById(R.id.relTransaction).setVisibility(View.GONE);

                   }
                   ((TextView) lnrCart.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
                   ((TextView) lnrCart.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
                   ((TextView) lnrCart.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());
                   lnrCart.findViewById(R.id.relStartDate).setVisibility(View.GONE);
               } else {
                   lnrCarChargeOrder.setVisibility(View.GONE);

               }

       }


            else {
                if (orderHistory.getOrderedProducts() != null) {
                    lnrProducts.removeAllViews();
                    // One row is added per ordered product, followed by its option lines and a
                    // pickup line inside that row's lnrProductInfo.
                    for (int i = 0; i < orderHistory.getOrderedProducts().size(); i++) {
                        View view = getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);

                        ((TextView) view.findViewById(R.id.txtItem)).setText(orderHistory.getOrderedProducts().get(i).getQuantity() + " X " + orderHistory.getOrderedProducts().get(i).getName());
                        // Example: total "20" and quantity "2" give "40.00 DKK", which is shown as
                        // "40 DKK".
                        String price = getTotalAmountString(orderHistory.getOrderedProducts().get(i));
                        if (!TextUtils.isEmpty(price)) {

                            if (price.contains(".00")){
                                price = price.replace(".00","");
                            }
                            ((TextView) view.findViewById(R.id.txtPrice)).setText(price);
                        }

                        lnrProducts.addView(view);
                        LinearLayout lnrProductInfo = (LinearLayout) view.findViewById(R.id.lnrProductInfo);
                        String strTmp = orderHistory.getOrderedProducts().get(i).getSelectedOptionsNames();
                        // Options are stored comma-joined, and a comma inside one option name is
                        // written as "#comma#". Example: "Milk,Sugar#comma#extra" gives the lines
                        // "- Milk" and "- Sugar,extra".
                        String temp[] = strTmp.split(",");
                        for (String str : temp) {

                            View view1 = getActivity().getLayoutInflater().inflate(R.layout.row_product_info, null);
                            TextView textView = ((TextView) view1.findViewById(R.id.txtInfo));


                            if (str.contains("#comma#")) {

                                String newName = str.replaceAll("#comma#", ",");
                                textView.setText("- " + newName);

                            } else {
                                textView.setText("- " + str);

                            }

                            // Blank pieces, including the single empty piece that splitting ""
                            // yields, are inflated but not added, so an empty option string adds
                            // no lines.
                            if (!str.trim().equalsIgnoreCase(""))
                                lnrProductInfo.addView(view1);

                        }
                        // Every product gets a final "- Afhentning:" line whose value, the
                        // product's getDeliveryTime2, is shown in a separate text view.
                        View view1 = getActivity().getLayoutInflater().inflate(R.layout.row_product_info, null);
                        TextView textView = ((TextView) view1.findViewById(R.id.txtInfo));
                        textView.setText("- Afhentning:");
                        TextView textValue = ((TextView) view1.findViewById(R.id.txtValue));
                        textValue.setVisibility(View.VISIBLE);
                        textValue.setText(orderHistory.getOrderedProducts().get(i).getDeliveryTime2());
                        lnrProductInfo.addView(view1);
                    }
                }
                // The default branch always shows the cart section, even when the product list is
                // null.
                lnrSubscription.setVisibility(View.GONE);
                lnrCart.setVisibility(View.VISIBLE);
                lnrAutomater.setVisibility(View.GONE);

                if (orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary")||orderHistory.getPaymentMethod().equalsIgnoreCase("Afdeling")||orderHistory.getPaymentMethod().equalsIgnoreCase("Løntræk")) {

                    lnrCart.findViewById(R.id.relTransaction).setVisibility(View.GONE);

                }
                ((TextView) lnrCart.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
                ((TextView) lnrCart.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
                ((TextView) lnrCart.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());
                lnrCart.findViewById(R.id.relStartDate).setVisibility(View.GONE);

            }
        // The receipt becomes visible 200 ms after setUpLayout runs, so about 300 ms after
        // onCreateView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lnrReceipt.setVisibility(View.VISIBLE);
            }
        }, 200);
    }


    /**
     * Use to Get Price In decimal format of provide string
     *
     * @param price : provide price
     * @return the price with two decimals, or an empty string if it can't be parsed
     */
    private String getPriceInDecimalString(String price) {
        // Locale.US keeps the decimal point a dot on any device locale, which the ".00" removal
        // elsewhere relies on. Example: "7.5" gives "7.50", while null or "abc" gives "".
        String newPrice = "";
        try {
            Float priceInFlot = Float.parseFloat(price);
            newPrice = String.format(Locale.US, "%.02f", priceInFlot);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPrice;
    }

    private String getTotalAmountString(OrderedProduct product) {
        // Multiplies the product's total field by its quantity. A non-numeric value in either
        // field throws NumberFormatException to the caller.
        Float totalAmountPerProduct = Float.parseFloat(product.getTotal());
        Float quantity = Float.parseFloat(product.getQuantity());
        Float totalAmount = (totalAmountPerProduct * quantity);
        String txtPrice = String.format(Locale.US, "%.02f", totalAmount) + " DKK";
        return txtPrice;
    }

    /**
     * Only prices containing a dot are reformatted: "12.5" becomes "12.50 DKK", while "12" is kept
     * as "12 DKK".
     */
    private String getTotalAmountString(OrderAutomater product) {
        String price = product.getPrice();
        if(price!=null && price.contains(".")) {
            Float totalAmountPerProduct = Float.parseFloat(product.getPrice());
            String txtPrice = String.format(Locale.US, "%.02f", totalAmountPerProduct) + " DKK";
            return txtPrice;
        } return price+" DKK";
    }

    /**
     * Applies the same rule to a subscription price: "99.9" becomes "99.90 DKK", and "99" becomes
     * "99 DKK".
     */
    private String getTotalAmountStringForAbbonementer(OrderSubscription product) {
        String price = product.getPrice();
        if(price!=null && price.contains(".")) {
            Float totalAmountPerProduct = Float.parseFloat(product.getPrice());
            String txtPrice = String.format(Locale.US, "%.02f", totalAmountPerProduct) + " DKK";
            return txtPrice;
        } return price+" DKK";
    }

    /**
     * Required by BaseFragment; this screen does nothing on update.
     */
    @Override
    public void update() {

    }

    /********************************* Click Events *******************************/

    @Override
    public void onClick(View v) {
        // btnSend is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.btnSend:
                onSendClick();
                break;
        }
    }

    /**
     * Sends the order details if a network connection is available,
     * otherwise shows the no-internet dialog
     */
    public void onSendClick() {

        // When offline, the no-internet dialog receives a reflective handle to onSendClick
        // together with this fragment.
        if (CommonUtil.isNetworkConnected(getActivity())) {
            try {
                exportEmailInCSV();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // getMethod finds only public methods, so onSendClick must stay public for this
                // lookup to succeed.
                Method m = this.getClass().getMethod("onSendClick");
                CommonUtil.showNoInternetDialog(m, this, getActivity());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public void exportEmailInCSV() throws IOException {
        sendScreenShot();
    }

    private void sendScreenShot() {

        // Fixed file name in the external storage root, so each send overwrites the previous
        // screenshot.
        String mPath = Environment.getExternalStorageDirectory().toString() + "/screen.jpg";

        View v = rootView.findViewById(R.id.relScreenShot);
        v.setDrawingCacheEnabled(true);

        // Renders the screenshot region at its current on-screen size; an unmeasured region of
        // width or height 0 makes Bitmap.createBitmap throw IllegalArgumentException.
        Bitmap b = loadBitmapFromView(v, v.getWidth(), (v.getHeight()));
        v.setDrawingCacheEnabled(false);

        File imageFile = new File(mPath);

        OutputStream fout = null;
        try {
            fout = new FileOutputStream(imageFile);
            try {
                // JPEG at quality 90. A false return from compress is turned into an IOException,
                // so nothing is shared.
                if (!b.compress(Bitmap.CompressFormat.JPEG, 90, fout)) {
                    throw new IOException("The image was not written");
                }
                fout.flush();
            } finally {
                // The stream is closed in finally, even when compress or flush fails.
                fout.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when the file was written, so no missing or earlier image is sent.
        Uri uri = Uri.fromFile(imageFile);

        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);


        // The recipient is the email address stored on the application object.
        String emailID = ((Coffee) getActivity().getApplication()).getEmail();
        email.putExtra(Intent.EXTRA_SUBJECT, "Order Detail");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailID});
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.setType("image/*");
        // A chooser lets the user pick the app that receives the image, subject and recipient.
        startActivity(Intent.createChooser(email, "Share image"));
    }

    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        // Creates a full-colour bitmap of the requested size; the caller passes the view's own
        // width and height.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Lays the view out at the origin with the given size, so drawing lands at the bitmap's
        // top-left corner.
        v.layout(0, 0, width, height);
        v.draw(c);

        return b;
    }


}
