/*
 * Shows the receipt for one order inside HomeActivity and lets the user share it as an image. On
 * view creation the fragment reads the serialized order from its arguments and wires up widgets
 * and clicks. After a 200 ms delay it fills in product rows from the application's current order
 * list, then the fee, the total and any car charging details. Another 200 ms later it reveals the
 * receipt and asks the activity to clear its session. When the network is up, the send button
 * draws the receipt area into a bitmap, writes it as a JPEG to external storage and opens a share
 * chooser addressed to the stored email.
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

import com.hb.coffee.model.OrderCarCharging;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.OrderedProduct;
import com.hb.coffee.model.Product;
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
 * Handles its own clicks for the menu icon and the send button; the host must be a HomeActivity,
 * because several methods cast getActivity() to it.
 */
public class OrderReceiptFragment extends BaseFragment implements View.OnClickListener {

    // declaration of variables
    private View rootView;
    /**
     * lnrReceipt is made visible only at the end of setUpLayout, lnrProducts is rebuilt on every
     * fill, and lnrCarChargeOrder is shown only when the order has charging data.
     */
    private LinearLayout lnrReceipt,lnrProducts,lnrCarChargeOrder;
    /**
     * Null when the arguments hold nothing under the key "orderHistory".
     */
    private OrderHistory orderHistory;
    /**
     * Application object assigned in initialSetUp; it supplies the current area's order list for
     * the product rows and the email address used when sharing.
     */
    private Coffee coffee;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // set the layout file which are using in this fragment
        try {
            // A failure here or in initComponent is only logged, so the fragment may return a null
            // or partly set up view.
            rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
            initComponent(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // coffee is assigned during onCreateView, which runs before onResume, so it is available
        // here; the selected fragment marker is cleared on each resume.
        coffee.setSelectedFragment("");
    }

    /**
     * Order matters: coffee, orderHistory and the widget references must all be set before
     * setValues schedules the fill, and setClickEvents reads the rootView field, which
     * onCreateView assigns before calling here.
     */
    private void initComponent(View rootView) {
        initialSetUp();
        getBundleData();
        setReferences(rootView);
        setClickEvents();
        setValues();
    }

    /**
     * A host that is not a HomeActivity throws ClassCastException here, which onCreateView catches
     * and logs.
     */
    private void initialSetUp() {
        ((HomeActivity) getActivity()).hideCart();
        coffee = (Coffee) getActivity().getApplication();
    }

    private void getBundleData() {
        // get arguments from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // A missing key leaves orderHistory null, and a value of another type throws
                // ClassCastException, which is caught and logged.
                orderHistory = (OrderHistory) bundle.getSerializable("orderHistory");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setReferences(View rootView) {
        // set the references of widgets get from layout
        lnrReceipt = (LinearLayout) rootView.findViewById(R.id.lnrReceipt);
        lnrProducts = (LinearLayout) rootView.findViewById(R.id.lnrProducts);
        lnrCarChargeOrder = (LinearLayout) rootView.findViewById(R.id.lnrCarCharger);

    }

    private void setClickEvents() {
        // set the click events to widgets which are using in this class
        rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
        rootView.findViewById(R.id.btnSend).setOnClickListener(this);
    }

    private void setValues() {

        // The layout is filled 200 ms after creation on the main thread; with no order history in
        // the arguments, or once the screen is left, nothing is filled and the receipt stays hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(orderHistory!=null && getActivity()!=null){
                    setUpLayout();
                }
            }
        }, 200);
    }

    private void setUpLayout() {
        // lnrCart holds the payment details; it is made visible further down once its fields are
        // set.
        LinearLayout lnrCart = (LinearLayout) rootView.findViewById(R.id.lnrCart);
        ((TextView) lnrCart.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
        ((TextView) lnrCart.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
        // A fee of "-" is written back as "0" on the order object itself, so the later fee parsing
        // gets a number.
        if(orderHistory.getFee().equalsIgnoreCase("-")){
         orderHistory.setFee("0");
        }
        // Cleared first so that a second fill does not append duplicate product rows.
        lnrProducts.removeAllViews();
        // Product rows come from the application's current area order list, not from orderHistory;
        // the pickup time below is matched to each row only by its index i.
        if(coffee.getCurrentAreaUniqOrderList()!=null){
            for(int i=0;i<coffee.getCurrentAreaUniqOrderList().size();i++){
                View view=getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);
                ((TextView) view.findViewById(R.id.txtItem)).setText(coffee.getCurrentAreaUniqOrderList().get(i).getOrderCount()+" X "+ coffee.getCurrentAreaUniqOrderList().get(i).getName());
                // Unit price times count, with two decimals; a ".00" is then dropped, so "25.00
                // DKK" shows as "25 DKK" while "12.50 DKK" stays as it is.
                String price=getTotalAmountString(coffee.getCurrentAreaUniqOrderList().get(i));
                if(!TextUtils.isEmpty(price) && price.contains(".00")){
                    ((TextView) view.findViewById(R.id.txtPrice)).setText(price.replace(".00", ""));
                }else{
                    ((TextView) view.findViewById(R.id.txtPrice)).setText(price);
                }
                LinearLayout lnrProductInfo=(LinearLayout)view.findViewById(R.id.lnrProductInfo);
                String selectedOptions=coffee.getCurrentAreaUniqOrderList().get(i).getSelectedOptionNames();
                String[] temp;
                // Option names are comma separated, and a comma inside one name is encoded as
                // #comma#; for example "Milk,Syrup#comma# vanilla" gives the rows "- Milk" and "-
                // Syrup, vanilla".
                temp = selectedOptions.split(",");



                for (String option : temp) {
                    View productInfo=getActivity().getLayoutInflater().inflate(R.layout.row_product_info, null);
                    TextView textView =(TextView)productInfo.findViewById(R.id.txtInfo);
                    if(option.contains("#comma#")){
                        String newName=option.replaceAll("#comma#", ",");
                        textView.setText("- "+newName);

                    }else{
                        textView.setText("- "+option);


                    }
                    // Blank options are skipped, so an empty option string, which splits into one
                    // empty element, adds no rows.
                    if(!option.trim().equalsIgnoreCase("")){
                        lnrProductInfo.addView(productInfo);
                    }
                }
                // The pickup row is added, even when a product has no options, when the order has a
                // product at this index.
                if(orderHistory.getOrderedProducts()!=null && i<orderHistory.getOrderedProducts().size()){
                    View productInfo=getActivity().getLayoutInflater().inflate(R.layout.row_product_info, null);
                    TextView textView =(TextView)productInfo.findViewById(R.id.txtInfo);
                    textView.setText("- Afhentning:");
                    TextView textValue =(TextView)productInfo.findViewById(R.id.txtValue);
                    textValue.setVisibility(View.VISIBLE);
                    textValue.setText(orderHistory.getOrderedProducts().get(i).getDeliveryTime2());
                    lnrProductInfo.addView(productInfo);
                }
                lnrProducts.addView(view);

            }
        }

        ((TextView) rootView.findViewById(R.id.txtArea)).setText(orderHistory.getArea());
        ((TextView) rootView.findViewById(R.id.txtOrderNo)).setText("Ordre nr." + orderHistory.getOrderCode());
        // An empty fee or total counts as 0, and the total shown is the order total plus the fee;
        // for example total "45" and fee "5" give 50.0, which is formatted as "50.00" and shown as
        // "50 DKK".
        float fee=0,totalAmount=0;
        if(!TextUtils.isEmpty(orderHistory.getFee())){
            fee=Float.parseFloat(orderHistory.getFee());
        }
        if(!TextUtils.isEmpty(orderHistory.getTotalAmount())){
            totalAmount=Float.parseFloat(orderHistory.getTotalAmount());
        }
        // fee + "" turns the float back into text such as "5.0", so getPriceInDecimalString can
        // reformat it with two decimals.
        String fees=getPriceInDecimalString(fee+"");
        if(fees.contains(".00")){
            ((TextView) rootView.findViewById(R.id.txtFee)).setText(fees.replace(".00", "") + " DKK");
        }else{
            ((TextView) rootView.findViewById(R.id.txtFee)).setText(fees + " DKK");
        }
        String totalAmmount=getPriceInDecimalString((totalAmount+fee)+"") ;
        if(totalAmmount.contains(".00")){
            ((TextView) rootView.findViewById(R.id.txtTotal)).setText(totalAmmount.replace(".00","")+" DKK");
        }else{
            ((TextView) rootView.findViewById(R.id.txtTotal)).setText(totalAmmount + " DKK");
        }
        ((TextView) rootView.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
        ((TextView) rootView.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());
        // For the three listed payment method names, matched ignoring case, the fee row and the
        // transaction row are hidden.
        if(orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary")
                || orderHistory.getPaymentMethod().equalsIgnoreCase("L\u00f8ntr\u00e6k")
                || orderHistory.getPaymentMethod().equalsIgnoreCase("Afdeling")) {
            rootView.findViewById(R.id.relFee).setVisibility(View.GONE);
            rootView.findViewById(R.id.relTransaction).setVisibility(View.GONE);
        }
        lnrCart.setVisibility(View.VISIBLE);
        ((TextView) lnrCart.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());

        // Without charging data the charging block is hidden; with it, the total label is renamed
        // and each charger field is filled only when its value is non-empty.
        OrderCarCharging orderCarCharge=orderHistory.getOrderCarCharging();
        if(orderCarCharge!=null){
            lnrCarChargeOrder.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txtOrderTotal)).setText("Pris for opladning:");
            if(!TextUtils.isEmpty(orderCarCharge.getChargerName())){
                ((TextView) lnrCarChargeOrder.findViewById(R.id.txtCarChargerName)).setText("1 X " + orderCarCharge.getChargerName());
            }
            String totalChargeAmount =  orderCarCharge.getTotalPrice();
            if(!TextUtils.isEmpty(totalChargeAmount)) {
                if (totalChargeAmount.contains(".00")) {
                    ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargePrice)).setText(totalChargeAmount.replace(".00", "") + " DKK");
                } else {
                    ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargePrice)).setText(totalChargeAmount + " DKK");
                }
            }
            String chargeDuration=orderCarCharge.getChargingDuration();
            if(!TextUtils.isEmpty(chargeDuration)) {
                double ChargeDuration =Double.valueOf(chargeDuration);
                // Minutes are split into hours and minutes, e.g. 135 gives 2 hours 15 minutes,
                // shown as "2:15m"; 65 gives "1:05m" and 45 gives "45m".
                int dChargeDurationHour = (int)((ChargeDuration - (ChargeDuration % 60))/60);
                int dChargeDurationMin = (int)(ChargeDuration % 60);
                if(dChargeDurationHour>0){
                    chargeDuration=String.format(Locale.US, "%d:%02dm", dChargeDurationHour, dChargeDurationMin);
                }else{
                    chargeDuration=dChargeDurationMin+"m";
                }
                ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargetime)).setText(chargeDuration);
            }
            String chardedWatt=orderCarCharge.getUsedKW();
            if(!TextUtils.isEmpty(chardedWatt)) {
                ((TextView) lnrCarChargeOrder.findViewById(R.id.txtChargeWatt)).setText(chardedWatt + " kWh");
            }
        }else{
            lnrCarChargeOrder.setVisibility(View.GONE);
        }
        // The receipt is revealed a further 200 ms after the fill, and the activity's session is
        // cleared only while the fragment is still attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lnrReceipt.setVisibility(View.VISIBLE);
                if(getActivity() != null ) {
                    ((HomeActivity) getActivity()).clearTheSession();
                }
            }
        }, 200);
    }

    /**
     * Commas are removed before parsing, so "1,250.50" becomes 1250.5, and with an order count of
     * 2 the result is "2501.00 DKK"; Locale.US keeps a dot as the decimal mark, which the callers'
     * ".00" check relies on.
     */
    private  String getTotalAmountString(Product orderedProduct) {
        Float totalAmountPerProduct = Float.parseFloat(orderedProduct.getTotalPrice().replace(",", ""));
        Float totalAmount = totalAmountPerProduct * orderedProduct.getOrderCount();
        return String.format(Locale.US, "%.02f", totalAmount) + " DKK";
    }
    private  String getTotalAmountString(OrderedProduct orderedProduct) {
        Float totalAmountPerProduct = Float.parseFloat(orderedProduct.getTotal());
        Float totalAmount = totalAmountPerProduct * Float.parseFloat(orderedProduct.getQuantity());
        return String.format(Locale.US, "%.02f", totalAmount) + " DKK";
    }
    /**
     * Returns an empty string for null, empty or unparsable input, with the parse error only
     * logged; otherwise it returns two decimals with a dot, so "5.0" gives "5.00".
     */
    private String getPriceInDecimalString(String price)
    {
        String newPrice = "";
        if (!TextUtils.isEmpty(price)) {
            try {
                Float priceInFlot = Float.parseFloat(price);
                newPrice = String.format(Locale.US, "%.02f", priceInFlot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newPrice;
    }


    @Override
    public void onClick(View view) {
        // Only the two ids registered in setClickEvents reach this switch.
        switch (view.getId()) {
            case R.id.btnSend:
                onSendClick();
                break;
            case R.id.imgMenu:
                ((HomeActivity) getActivity()).getSlidingMenu().showMenu();
                break;
        }
    }

    public void onSendClick() {
        if (CommonUtil.isNetworkConnected(getActivity())) {
            try {
                exportEmailInCSV();
            } catch (Exception e) {
                // Any failure while capturing or sharing is only logged, and the click does
                // nothing more.
                e.printStackTrace();
            }
        } else {
            try {
                // getMethod finds only public methods, so onSendClick must stay public and keep
                // its name; otherwise the lookup throws NoSuchMethodException and no dialog is
                // shown.
                Method m = getClass().getMethod("onSendClick");
                CommonUtil.showNoInternetDialog(m, this, getActivity());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public void exportEmailInCSV() throws IOException {
        // Only delegates to sendScreenShot, which shares the receipt as a JPEG image.
        sendScreenShot();
    }

    @Override
    public void update() {

    }

    /**
     * Gets top view bitmap, saves it to the external storage and shares it
     */

    private void sendScreenShot() {
        // A single fixed file in the external storage root, so each send overwrites the previous
        // screenshot.
        String mPath = Environment.getExternalStorageDirectory().toString()
                + "/screen" + ".jpg";
        // create bitmap screen capture
        View screenView = rootView.findViewById(R.id.relScreenShot);
        screenView.setDrawingCacheEnabled(true);
        // The capture uses the view's current size; Bitmap.createBitmap throws
        // IllegalArgumentException when that size is zero, and onSendClick catches and logs it.
        Bitmap bitmap = loadBitmapFromView(screenView, screenView.getWidth(),
                screenView.getHeight());
        screenView.setDrawingCacheEnabled(false);
        File imageFile = new File(mPath);

        try {
            OutputStream fout = new FileOutputStream(imageFile);
            try {
                // A false return from compress counts as a write failure, so the method returns
                // without sharing.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout)) {
                    throw new IOException("The image was not written");
                }
                fout.flush();
            } finally {
                // Closed in finally so the stream is released even when compress fails or flush
                // throws.
                fout.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The share is started only when the file was written.
        Uri uri = Uri.fromFile(imageFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The recipient comes from the application object; EXTRA_EMAIL takes an array, which here
        // holds this one address.
        String email = ((Coffee) getActivity().getApplication()).getEmail();

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Order Detail");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        // The chooser lets the user pick the sharing app, which receives the file URI as
        // EXTRA_STREAM with an image MIME type.
        startActivity(Intent.createChooser(shareIntent, "Share image"));
    }
    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size; laying it out at (0,0) makes
     * drawing start at the view's own top-left corner, and this also moves the view's bounds
     * within its parent until the next layout pass.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, width, height);
        v.draw(c);
        return b;
    }

}
