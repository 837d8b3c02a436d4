/*
 * Binds a list of favorite products to rows that show the name, the names of the chosen options, a
 * computed total price, an image and an optional add-to-basket button. A click on an enabled
 * button deep-copies the product. Offline, the copy is appended straight to the current area's
 * order list in the shared Coffee state. Online, the server is first asked on a background thread
 * to freeze stock, and the reply is handled on the UI thread. That reply carries an issue string
 * that picks one handler, which patches the copy, matching basket entries and the local database
 * before the favorites are reloaded.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.hb.coffee.FavoriteFragment;
import com.hb.coffee.HomeActivity;
import com.hb.coffee.OrderFragment;
import com.hb.coffee.R;
import com.hb.coffee.customviews.RoundedImageView;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductOption;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.Coffee;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rows come straight from the products list; getView builds them, and the remaining methods carry
 * the basket and server logic behind the add button.
 */
public class FavoriteAdapter extends BaseAdapter
{
    /**
     * Hosting fragment; its activity is null once the fragment is detached, so getView and the
     * freeze callbacks check getActivity() before touching views.
     */
    FavoriteFragment context;

    /**
     * Image settings shared by every row, filled once in the constructor and reused by each AQuery
     * load.
     */
    ImageOptions options;

    /**
     * Created from the activity the fragment has at construction time and reused for every image
     * load.
     */
    AQuery aQuery;

    /**
     * Backing list held by reference, not copied; count, items and ids all read it directly, and
     * setData swaps it.
     */
    List<Product> products;

    /**
     * Filled lazily the first time a row has to be inflated.
     */
    LayoutInflater mInflater;

    /**
     * When false, the add button is hidden and no click listener is attached to it.
     */
    boolean showAddToBasket;

    /**
     * Shared state that the add flow reads and changes: areas and the current area number, the
     * current area's order and unique-order lists, the user id, the success flag of the last
     * server call and the SQLite helper.
     */
    Coffee coffee;

    /**
     * Stores the arguments and prepares the image options; nothing is loaded until getView runs.
     */
    public FavoriteAdapter(FavoriteFragment context, List<Product> products, boolean showAddToBasket, Coffee coffee)
    {
        this.context = context;
        this.products = products;

        this.aQuery = new AQuery(context.getActivity());

        this.showAddToBasket = showAddToBasket;

        this.coffee = coffee;

        /* Setup */
        options = new ImageOptions();
        // Images go to the file cache only; the memory cache is turned off for them.
        options.fileCache = true;
        options.memCache = false;
        // A ratio of 1.0 asks AQuery for a square image, and the target width of 200 lets it
        // downsample larger images.
        options.ratio = 1.0f;
        options.anchor = 1.0f;
        options.targetWidth = 200;
        /* End Setup */
    }

    /**
     * Replaces the backing list reference and asks attached list views to redraw, which re-runs
     * getView for the visible rows.
     */
    public void setData(List<Product> products)
    {
        this.products = products;
        this.notifyDataSetChanged();
    }

    /**
     * Reuses a recycled row when one is given, then fills it from the product at this position and
     * recomputes that product's option prices and total. When the fragment has no activity,
     * nothing is bound and convertView is returned as it was passed in.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (context.getActivity() != null)
        {
            ViewHolder holder = null;
            // New rows are inflated once, and their child views are cached in a ViewHolder stored
            // as the view's tag. Recycled rows reuse that holder instead of searching the view
            // tree again.
            if (convertView == null)
            {
                mInflater = (LayoutInflater) context.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null root, the layout's root layout_ attributes are not applied here; the
                // ListView supplies its own parameters.
                convertView = mInflater.inflate(R.layout.row_favorite, null);

                holder = new ViewHolder();
                holder.txtProductName = (TextView) convertView.findViewById(R.id.txtProductName);
                holder.txtOptions = (TextView) convertView.findViewById(R.id.txtOptions);
                holder.txtTotalPrice = (TextView) convertView.findViewById(R.id.txtTotalPrice);
                holder.imgAdd = (ImageView) convertView.findViewById(R.id.imgAdd);
                holder.imgProduct = (RoundedImageView) convertView.findViewById(R.id.imgProduct);
                holder.imgProductBG = (ImageView) convertView.findViewById(R.id.imgProductBG);

                convertView.setTag(holder);
            }
            else
            {
                // Only views made above carry a ViewHolder tag, so the cast holds for rows this
                // adapter recycled.
                holder = (ViewHolder) convertView.getTag();
            }

            // A null product leaves the row's previous contents in place.
            Product product = (Product) getItem(position);
            if (product != null)
            {
                holder.txtProductName.setText(product.getName());

                // Builds the option text. Each id in the comma-separated selectedOptions is
                // matched, ignoring case, against the product's option list, and that option's
                // display name is appended with a trailing comma; ids with no matching option add
                // nothing. For example, selected "3,7" with options 3 named Milk and 7 named Sugar
                // gives "Milk,Sugar," and, after the trim below, "Milk,Sugar".
                String productOptions = "";
                String selectedOptions = product.getSelectedOptions();

                if (!TextUtils.isEmpty(selectedOptions))
                {
                    String[] selectedOptionsArray = selectedOptions.split(",");
                    if (selectedOptionsArray != null && selectedOptionsArray.length > 0)
                    {
                        for (int j = 0; j < selectedOptionsArray.length; j++)
                        {
                            String selectedOptionId = selectedOptionsArray[j];

                            if (product.getProductOptions() != null && !product.getProductOptions().isEmpty())
                            {
                                for (int i = 0; i < product.getProductOptions().size(); i++)
                                {
                                    ProductOption productOption = product.getProductOptions().get(i);

                                    if (selectedOptionId.equalsIgnoreCase(productOption.getId()))
                                    {
                                        if (productOption != null)
                                        {
                                            productOptions = productOptions + productOption.getNameWithCommaChange() + ",";
                                        }
                                        // Stops at the first option whose id matches, so each
                                        // selected id contributes at most one name.
                                        break;
                                    }
                                }
                            }
                        }

                        // Drops the single trailing comma left by the loop.
                        if (productOptions.trim().endsWith(","))
                        {
                            productOptions = productOptions.substring(0, productOptions.length() - 1);
                        }
                    }
                }

                // When no option matched, or nothing was selected, a dash is shown instead of an
                // empty field.
                if(productOptions.equalsIgnoreCase(""))
                {
                    holder.txtOptions.setText("-");
                }
                else
                {
                    holder.txtOptions.setText(productOptions);
                }

                // calculate total price
                float totalPrice = Float.parseFloat(product.getPrice());
                // Recomputes the option prices from the product's own option list and writes them
                // back onto the shared product, so the total below reflects the current option
                // prices. The total is the base price plus each option price: base "25" with
                // option prices "5,4" gives 34. A price that isn't a number makes parseFloat
                // throw.
                product.setSelectedOptionsPrices(getSelectedOptionsPrices(product));

                if (!product.getSelectedOptionsPrices().equalsIgnoreCase(""))
                {
                    // The split gives one string per selected option that had a match, and each
                    // must parse as a float.
                    String[] selectedOptionsPrices = product.getSelectedOptionsPrices().split(",");

                    for (int j = 0; j < selectedOptionsPrices.length; j++)
                    {
                        float optionPrice = Float.parseFloat(selectedOptionsPrices[j]);
                        totalPrice = totalPrice + optionPrice;
                    }
                }

                // Formats with two decimals using Locale.US so the separator is always a dot, then
                // removes ".00" so whole amounts read "34 DKK" while 34.5 reads "34.50 DKK".
                holder.txtTotalPrice.setText((String.format(Locale.US, "%.2f", totalPrice) + " DKK").replace(".00", ""));
                // Stores the displayed figure without the currency suffix, so totalPrice may be
                // "34" or "34.50"; doPriceIssue later parses this string back as a number.
                product.setTotalPrice(holder.txtTotalPrice.getText().toString().replace(" DKK", ""));
                Drawable drawable = context.getResources().getDrawable(R.drawable.rounded_image_box);
                int height = drawable.getIntrinsicHeight();
                int width = drawable.getIntrinsicWidth();
                Log.e("Width-Height", width + "-" + height);
                // The product image takes the same LayoutParams object as the background image, so
                // both get the same size.
                holder.imgProduct.setLayoutParams(holder.imgProductBG.getLayoutParams());

                // load product image using AQuery Library
                aQuery.id(holder.imgProduct).image(product.getImageURL(), options);

                // The add button is shown only when the adapter was built for adding; otherwise it
                // is hidden with GONE so it takes no space.
                if (showAddToBasket)
                {
                    holder.imgAdd.setVisibility(View.VISIBLE);

                    // An empty stock counts as 0, which disables the button.
                    long stock = 0;
                    if (!TextUtils.isEmpty(product.getStock()))
                    {
                        // A non-empty stock must be a whole number; otherwise parseLong throws.
                        stock = Long.parseLong(product.getStock());
                    }
                    // The tag is set even on disabled buttons. The click listener reads the
                    // product from it, so it is refreshed on every bind of a recycled row.
                    holder.imgAdd.setTag(product);

                    // check if product is expired or not in stock, then disable it.
                    if (product.isExpired() || stock <= 0 || !product.isDeliverable())
                    {
                        holder.imgAdd.setImageResource(R.drawable.add_to_basket_disable);
                        // Clearing the listener matters for recycled rows: a row that was enabled
                        // for another product would otherwise stay clickable.
                        holder.imgAdd.setOnClickListener(null);
                    }
                    else
                    {
                        holder.imgAdd.setImageResource(R.drawable.add_to_basket);
                        // All enabled rows share one listener; the product comes from the tag set
                        // above.
                        holder.imgAdd.setOnClickListener(addToCartClickListener);
                    }
                }
                else
                {
                    holder.imgAdd.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getCount()
    {
        // Reads the backing list directly, so a null list makes this throw.
        return products.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Positions come from the list view and are expected to be in range.
        return products.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // indexOf returns the first equal element. The id therefore equals the position unless an
        // earlier item is equal to this one by Product.equals, in which case both share the
        // earlier index.
        return products.indexOf(getItem(position));
    }

    /**
     * Caches the row's child views so getView can skip findViewById on recycled rows.
     */
    private class ViewHolder
    {
        TextView txtProductName;
        TextView txtOptions;
        TextView txtTotalPrice;
        RoundedImageView imgProduct;
        ImageView imgProductBG;

        ImageView imgAdd;
    }

    /**
     * Shared by every enabled add button; the product to add is carried by the clicked view's tag.
     */
    View.OnClickListener addToCartClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Product newProduct = (Product) v.getTag();

            addToBasket(newProduct);
        }
    };

    /**
     * Re-checks the same conditions the row used before enabling the button, then works on a deep
     * copy so later edits to the basket entry don't change the favorites list object. Offline, the
     * copy goes straight into the basket; online, freezeStock decides what happens.
     */
    private void addToBasket(Product newProduct)
    {
        // The button is only enabled when this stock parsed as a positive number in getView, so
        // the string is expected to be a number here.
        long stock = Long.parseLong(newProduct.getStock());

        // only add the product if it is not expired, in stock and deliverable.
        if (!newProduct.isExpired() && stock > 0 && newProduct.isDeliverable())
        {
            Product product = null;

            // try to deep clone the Product object.
            try
            {
                // Round-trips the product through Java serialization to get an independent copy of
                // it and its fields. Product and every field it holds must be serializable, or
                // writeObject throws.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(newProduct);
                oos.flush();
                oos.close();
                bos.close();
                byte[] byteData = bos.toByteArray();

                ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
                product = (Product) new ObjectInputStream(bais).readObject();

                // Only logs whether the copy is the same instance; the result isn't used further.
                if (product == newProduct)
                {
                    Log.e("Product Detail", "Objects are same.");
                }
                else
                {
                    Log.e("Product Detail", "Objects are not same.");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // set the Set<String> of selected option ids.
            product.setSelectedOptionsSet(getSelectedOptionsSet(newProduct));
            // set options name using comma separated.
            product.setSelectedOptionNames(getSelectedOptionsNames(newProduct));
            // set options price using comma separated.
            product.setSelectedOptionsPrices(getSelectedOptionsPrices(newProduct));

            // Before this step, the copy gets its selected-option id set, names and prices, each
            // derived from the original's option list and selected ids, with unmatched ids
            // dropped. With a connection, stock is frozen on the server before the copy is added;
            // without one, the copy is added locally at once.
            if (CommonUtil.isNetworkConnected(context.getActivity()))
            {
                freezeStock(product);
            }
            else
            {
                // add product into current area order list of basket.
                if (!product.getAreaId().equalsIgnoreCase(coffee.getAreas().get(coffee.getCurrentAreaNumber()).getId()))
                {
                    // The basket is kept per area. When the product's area differs from the
                    // current one, the current area is switched first so the copy lands in its own
                    // area's list.
                    coffee.setCurrentAreaNumber(coffee.getCurrentAreaNumberById(product.getAreaId()));
                }

                // The copy, not the row's product, enters the basket; afterwards the session is
                // started and the badge is set to this area's list size.
                coffee.getCurrentAreaOrderList().add(product);

                // start the session
                ((HomeActivity) context.getActivity()).startTheSession();

                // calculate basket menu count
                if (coffee.getCurrentAreaOrderList().size() > 0)
                {
                    ((HomeActivity) context.getActivity()).setMenuCount(coffee.getCurrentAreaOrderList().size(), coffee.getCurrentAreaNumber());
                }
                else
                {
                    ((HomeActivity) context.getActivity()).hideMenuCount(coffee.getCurrentAreaNumber());
                }
            }
        }
    }

    /**
     * Shows the loading overlay and asks the server, on a worker thread, to freeze stock for the
     * copied product. Then, on the UI thread, it hides the overlay and acts on the reply. With no
     * reported issue, the product is added and the order screen is opened. With an issue, a
     * matching handler updates local state, a dialog explains the problem and the favorites are
     * reloaded. Here newProduct is the copy made in addToBasket.
     */
    private void freezeStock(final Product newProduct)
    {
        // show the loading image view
        context.getActivity().findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);

        // The server call blocks, so it runs on a plain thread off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The reply is read as a list whose first element carries the server's current
                // stock and an issue code; coffee.isSuccess() is checked below to tell whether the
                // call worked.
                final List<Product> products = AteaFacilityServer.freezeStock(coffee.getUserId_2(), coffee, newProduct, 1);

                // If the fragment was detached while the call ran, the reply is dropped without
                // touching views.
                if (context.getActivity() != null)
                {
                    // Views, the basket lists and the database helper are only used from the UI
                    // thread.
                    context.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // It may also be detached before this runs; the result is then
                            // dropped the same way.
                            if (context.getActivity() == null)
                            {
                                return;
                            }
                            // hide the loading image view
                            context.getActivity().findViewById(R.id.loadingLayout).setVisibility(View.GONE);

                            // Nothing more happens unless the call succeeded and returned at least
                            // one product; the overlay is hidden either way.
                            if (coffee.isSuccess() && products != null && products.size() > 0)
                            {
                                // Only the first returned product is used.
                                Product product = products.get(0);
                                // A stored product with the same id is expected to exist. Its
                                // stock is overwritten with the server's value, parsed and
                                // rewritten as a whole number, and then saved back.
                                Product oldProduct = coffee.getMySQLiteHelper(context.getActivity()).fetchProduct(product.getId());
                                // update old product stock with returned product.
                                oldProduct.setStock(Long.parseLong(product.getStock()) + "");
                                // store product in local database.
                                coffee.getMySQLiteHelper(context.getActivity()).updateProduct(oldProduct);

                                // Stays true for every recognized issue code; only the fallback
                                // branch, which adds the product, clears it.
                                boolean isIssue = true;

                                // Issue codes are compared ignoring case, in a fixed order, and
                                // getIssue() must not be null. Any other value, including an empty
                                // one, means there is no issue and falls through to the final
                                // branch. No issue branch adds the product to the basket.
                                if (product.getIssue().equalsIgnoreCase("expiry_date"))
                                {
                                    // the order deadline has passed,
                                    // delete it from list of current area order.
                                    if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct))
                                    {
                                        // Removes every basket entry equal to the copy, not just
                                        // the first one, then releases the stock held for it on a
                                        // separate thread.
                                        coffee.getCurrentAreaOrderList().removeAll(Collections.singleton(newProduct));

                                        // release previous freezed stock in background.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Passes the copy's order count to the release call;
                                                // the UI doesn't wait for the result.
                                                AteaFacilityServer.releaseStock(coffee, newProduct, newProduct.getOrderCount());
                                            }
                                        }).start();
                                    }

                                    CommonUtil.showDialog("Det er vi kede af :(", "Bestillingsfristen for produktet er udl\u00f8bet!", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("delivery_time"))
                                {
                                    if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct))
                                    {
                                    }

                                    // Updates the delivery date and time on the copy and on
                                    // matching basket entries, then shows the same deadline
                                    // message as the expiry case.
                                    doDeliveryTimeIssue(product, newProduct);

                                    CommonUtil.showDialog("Det er vi kede af :(", "Bestillingsfristen for produktet er udl\u00f8bet!", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("stock"))
                                {
                                    // Copies the server's stock onto the copy and onto every
                                    // basket entry with the same id.
                                    doStockIssue(product, newProduct);

                                    CommonUtil.showDialog("Det er vi kede af :(", "Produktet er pt. ikke p\u00e5 lager!", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("price"))
                                {
                                    // Swaps in the new base price and shifts the totals by the
                                    // difference, for the copy and for basket entries with the
                                    // same id.
                                    doPriceIssue(product, newProduct);

                                    // The dialog uses the server's product name, so a renamed
                                    // product appears under its new name.
                                    CommonUtil.showDialog("Det er vi kede af :(", product.getName() + " er blevet \u00e6ndret af administrator. Klik OK for at opdatere.", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("product_name"))
                                {
                                    // Renames the copy and, when it is in the basket, every entry
                                    // with the same id.
                                    doProductNameIssue(product, newProduct);

                                    CommonUtil.showDialog("Det er vi kede af :(", product.getName() + " er blevet \u00e6ndret af administrator. Klik OK for at opdatere.", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("product_option_values"))
                                {
                                    // Applies the new option prices and names to the database, to
                                    // every basket entry and to the copy.
                                    doProductOptionValuesIssues(product, newProduct);

                                    CommonUtil.showDialog("Det er vi kede af :(", product.getName() + " er blevet \u00e6ndret af administrator. Klik OK for at opdatere.", "OK", null, context.getActivity());
                                }
                                else if (product.getIssue().equalsIgnoreCase("option_not_available"))
                                {
                                    // Disables the listed options in the database and strips them
                                    // from every basket entry and from the copy.
                                    doOptionNotAvailableIssue(product, newProduct);

                                    CommonUtil.showDialog("Det er vi kede af :(", product.getName() + " er blevet \u00e6ndret af administrator. Klik OK for at opdatere.", "OK", null, context.getActivity());
                                }
                                else
                                {
                                    isIssue = false;
                                    // add product into current area order list of basket.
                                    if (!newProduct.getAreaId().equalsIgnoreCase(coffee.getAreas().get(coffee.getCurrentAreaNumber()).getId()))
                                    {
                                        // Same area switch as in the offline path, so the product
                                        // is added to its own area's list.
                                        coffee.setCurrentAreaNumber(coffee.getCurrentAreaNumberById(newProduct.getAreaId()));
                                    }

                                    // In the online path, this is the only place where the copy
                                    // enters the basket, and only when no issue was reported.
                                    coffee.getCurrentAreaOrderList().add(newProduct);

                                    // Checked again before casting to HomeActivity and starting
                                    // the fragment transaction.
                                    if (context.getActivity() != null)
                                    {
                                        // start the session
                                        ((HomeActivity) context.getActivity()).startTheSession();

                                        // switch the view to order fragment
                                        context.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right_1, R.anim.exit_to_left_2, R.anim.enter_from_left_1, R.anim.exit_to_right_2).addToBackStack(FavoriteFragment.class.getSimpleName()).add(R.id.container, new OrderFragment()).commit();
                                    }
                                }

                                // get fresh data of products.
                                if (isIssue)
                                {
                                    // After any issue, the favorites are reloaded from the server
                                    // and the server's product is written into the favorites data,
                                    // so the rows show the updated values.
                                    context.getDataFromServer();

                                    coffee.getMySQLiteHelper(context.getActivity()).updateProductFromFavorite(product);
                                }

                                // calculate basket menu count
                                if (coffee.getCurrentAreaOrderList().size() > 0)
                                {
                                    ((HomeActivity) context.getActivity()).setMenuCount(coffee.getCurrentAreaOrderList().size(), coffee.getCurrentAreaNumber());
                                }
                                else
                                {
                                    ((HomeActivity) context.getActivity()).hideMenuCount(coffee.getCurrentAreaNumber());
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Acts only when the unique-order list holds an entry equal to the copy. Each delivery field
     * the server sent as non-null is copied onto the copy, onto that unique entry and onto every
     * order-list entry whose id matches the copy's id ignoring case. Fields that came back null
     * keep their old values.
     */
    private void doDeliveryTimeIssue(Product product, Product newProduct)
    {
        // product is already in the list of basket's current area uniq order
        if (coffee.getCurrentAreaUniqOrderList() != null && coffee.getCurrentAreaUniqOrderList().contains(newProduct))
        {
            // update the product details for delivery date and times.
            int index = coffee.getCurrentAreaUniqOrderList().indexOf(newProduct);

            if (product.getDeliveryDateString() != null)
            {
                newProduct.setDeliveryDateString(product.getDeliveryDateString());
                coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryDateString(product.getDeliveryDateString());
            }

            if (product.getDeliveryDate() != null)
            {
                newProduct.setDeliveryDate(product.getDeliveryDate());
                coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryDate(product.getDeliveryDate());
            }

            if (product.getDeliveryTime() != null)
            {
                newProduct.setDeliveryTime(product.getDeliveryTime());
                coffee.getCurrentAreaUniqOrderList().get(index).setDeliveryTime(product.getDeliveryTime());
            }

            // The order list is read without a null check here. Matching is by id string, so every
            // entry of the same product is updated.
            for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++)
            {
                if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                {
                    if (product.getDeliveryDateString() != null)
                    {
                        coffee.getCurrentAreaOrderList().get(i).setDeliveryDateString(product.getDeliveryDateString());
                    }

                    if (product.getDeliveryDate() != null)
                    {
                        coffee.getCurrentAreaOrderList().get(i).setDeliveryDate(product.getDeliveryDate());
                    }

                    if (product.getDeliveryTime() != null)
                    {
                        coffee.getCurrentAreaOrderList().get(i).setDeliveryTime(product.getDeliveryTime());
                    }
                }
            }
        }
    }

    /**
     * A null or empty stock from the server changes nothing. Otherwise the copy and every basket
     * entry with the same id take the new stock string as it is.
     */
    private void doStockIssue(Product product, Product newProduct)
    {
        // update the new product stock
        String stock = product.getStock();

        if (!TextUtils.isEmpty(stock))
        {
            newProduct.setStock(stock);

            // also update the stock from order list
            if (coffee.getCurrentAreaOrderList() != null)
            {
                for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++)
                {
                    if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                    {
                        coffee.getCurrentAreaOrderList().get(i).setStock(stock);
                    }
                }
            }
        }
    }

    /**
     * Replaces the base price while keeping the option part of the total: new total = old total -
     * old price + new price. With an old price of 25, an old total of 34 and a new price of 28,
     * the total becomes 37.00. Missing strings count as 0, and the result is written with two
     * decimals, unlike the trimmed text that getView stores.
     */
    private void doPriceIssue(Product product, Product newProduct)
    {
        // the product price has changed
        // update the product price
        String oldPrice = newProduct.getPrice();
        String newPrice = product.getPrice();
        String oldTotalPrice = newProduct.getTotalPrice();

        Double dOldPrice = 0.0;
        Double dNewPrice = 0.0;
        Double dOldTotalPrice = 0.0;
        Double dNewTotalPrice = 0.0;

        if (!TextUtils.isEmpty(oldPrice))
        {
            dOldPrice = Double.parseDouble(oldPrice);
        }

        if (!TextUtils.isEmpty(newPrice))
        {
            dNewPrice = Double.parseDouble(newPrice);
        }

        if (!TextUtils.isEmpty(oldTotalPrice))
        {
            dOldTotalPrice = Double.parseDouble(oldTotalPrice);
        }

        dNewTotalPrice = (dOldTotalPrice - dOldPrice) + dNewPrice;

        String newTotalPrice = String.format(Locale.US, "%.2f", dNewTotalPrice);

        // The copy is updated first. Each basket entry with the same id is then recomputed below
        // from its own old price and total, so entries with different options keep their own
        // option sums.
        newProduct.setPrice(newPrice);
        newProduct.setTotalPrice(newTotalPrice);

        if (coffee.getCurrentAreaOrderList() != null)
        {
            for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++)
            {
                if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                {
                    Product oldOrderProduct = coffee.getCurrentAreaOrderList().get(i);

                    oldPrice = oldOrderProduct.getPrice();
                    newPrice = product.getPrice();
                    oldTotalPrice = oldOrderProduct.getTotalPrice();

                    dOldPrice = 0.0;
                    dNewPrice = 0.0;
                    dOldTotalPrice = 0.0;
                    dNewTotalPrice = 0.0;

                    if (!TextUtils.isEmpty(oldPrice))
                    {
                        dOldPrice = Double.parseDouble(oldPrice);
                    }

                    if (!TextUtils.isEmpty(newPrice))
                    {
                        dNewPrice = Double.parseDouble(newPrice);
                    }

                    if (!TextUtils.isEmpty(oldTotalPrice))
                    {
                        dOldTotalPrice = Double.parseDouble(oldTotalPrice);
                    }

                    dNewTotalPrice = (dOldTotalPrice - dOldPrice) + dNewPrice;

                    newTotalPrice = String.format(Locale.US, "%.2f", dNewTotalPrice);

                    // Both the price and the recomputed total are written back onto the list's own
                    // entry.
                    coffee.getCurrentAreaOrderList().get(i).setPrice(product.getPrice());
                    coffee.getCurrentAreaOrderList().get(i).setTotalPrice(newTotalPrice);
                }
            }
        }
    }

    /**
     * The copy is renamed in every case. Basket entries are renamed only when the list contains
     * one equal to the copy, and then every entry with the copy's id is updated.
     */
    private void doProductNameIssue(Product product, Product newProduct)
    {
        // the product name has changed
        // update the product name
        newProduct.setName(product.getName());

        if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().contains(newProduct))
        {
            for (int i = 0; i < coffee.getCurrentAreaOrderList().size(); i++)
            {
                if (coffee.getCurrentAreaOrderList().get(i).getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                {
                    coffee.getCurrentAreaOrderList().get(i).setName(product.getName());
                }
            }
        }
    }

    /**
     * The server product carries three parallel comma-separated lists, of option ids, prices and
     * names, for options whose values changed. For each position, the database row is set Active
     * with the new price and name. Then every basket entry is rebuilt with that option's new price
     * and name, its total is recomputed and its option objects are patched. The copy mirrors any
     * entry that has its id.
     */
    private void doProductOptionValuesIssues(Product product, Product newProduct)
    {
        // the product's available options changed their values.
        String optionIDs = product.getSelectedOptions();
        String optionPrices = product.getSelectedOptionsPrices();
        String optionNames = product.getSelectedOptionNames();

        if (!TextUtils.isEmpty(optionIDs))
        {
            // The price and name arrays stay null when their strings are empty, and then the check
            // below skips every position.
            String[] optionIDsArray = optionIDs.split(",");
            String[] optionPricesArray = null;
            if (!TextUtils.isEmpty(optionPrices))
            {
                optionPricesArray = optionPrices.split(",");
            }
            String[] optionNamesArray = null;
            if (!TextUtils.isEmpty(optionNames))
            {
                optionNamesArray = optionNames.split(",");
            }

            if (optionIDsArray != null && optionIDsArray.length > 0)
            {
                for (int k = 0; k < optionIDsArray.length; k++)
                {
                    String optPrice = null;
                    String optName = null;

                    String optId = optionIDsArray[k];

                    if (optionPricesArray != null && k < optionPricesArray.length)
                    {
                        optPrice = optionPricesArray[k];
                    }

                    if (optionNamesArray != null && k < optionNamesArray.length)
                    {
                        optName = optionNamesArray[k];
                    }

                    // Positions must line up across the three lists, and an id without a price or
                    // name at the same position is skipped. For example, ids "3,7", prices "6" and
                    // names "Oat,Soy" process only option 3.
                    if (optId != null && optPrice != null && optName != null)
                    {
                        // store the option details in database
                        coffee.getMySQLiteHelper(context.getActivity()).updateOptionData(optId, optPrice, optName, "Active");

                        // check in order list to update the latest values. If option is not available in the order list then simply leave it.
                        if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().size() > 0)
                        {
                            for (int j = 0; j < coffee.getCurrentAreaOrderList().size(); j++)
                            {
                                Product orderProduct = coffee.getCurrentAreaOrderList().get(j);
                                // The cast requires getSelectedOptionsSet() to return a HashSet or
                                // null; getSelectedOptionsSet below builds a HashSet.
                                HashSet<String> optionIdsSet = (HashSet<String>) orderProduct.getSelectedOptionsSet();
                                List<ProductOption> productOptionList = orderProduct.getProductOptions();

                                String selectedOptionsIds = orderProduct.getSelectedOptions();
                                String selectedOptionsPrices = orderProduct.getSelectedOptionsPrices();
                                String selectedOptionsNames = orderProduct.getSelectedOptionNames();

                                // Entries with no selected options skip the rebuild and keep their
                                // existing total.
                                if (!TextUtils.isEmpty(selectedOptionsIds))
                                {
                                    String[] selectedOptionsIDsArray = selectedOptionsIds.split(",");
                                    String[] selectedOptionsPricesArray = null;
                                    // Only null is excluded, so an empty string still splits to
                                    // one empty element and keeps positions aligned with the id
                                    // array.
                                    if (selectedOptionsPrices != null)
                                    {
                                        selectedOptionsPricesArray = selectedOptionsPrices.split(",");
                                    }
                                    String[] selectedOptionsNamesArray = null;
                                    if (selectedOptionsNames != null)
                                    {
                                        selectedOptionsNamesArray = selectedOptionsNames.split(",");
                                    }

                                    if (selectedOptionsIDsArray != null && selectedOptionsIDsArray.length > 0)
                                    {
                                        // if Option ID found then change its details (price and name)
                                        Double dSelectedOptionsPrice = 0.0;
                                        String selectedNewOptionIds = "";
                                        String selectedNewOptionPrice = "", selectedNewOptionName = "";

                                        // Rebuilds all three lists in order, replacing the price
                                        // and name at each position whose id equals optId ignoring
                                        // case, and sums the prices along the way. Empty prices
                                        // add nothing but keep their slot. Every entry with
                                        // selected options is rebuilt and re-totalled, whether or
                                        // not it uses optId.
                                        for (int m = 0; m < selectedOptionsIDsArray.length; m++)
                                        {
                                            selectedNewOptionIds = selectedNewOptionIds + selectedOptionsIDsArray[m] + ",";

                                            if (selectedOptionsIDsArray[m].equalsIgnoreCase(optId))
                                            {
                                                // update following values for this option id
                                                if (selectedOptionsPricesArray != null && selectedOptionsPricesArray.length > m)
                                                {
                                                    selectedOptionsPricesArray[m] = optPrice;
                                                }
                                                if (selectedOptionsNamesArray != null && selectedOptionsNamesArray.length > m)
                                                {
                                                    selectedOptionsNamesArray[m] = optName;
                                                }
                                            }

                                            if (selectedOptionsPricesArray != null && m < selectedOptionsPricesArray.length && !TextUtils.isEmpty(selectedOptionsPricesArray[m]))
                                            {
                                                dSelectedOptionsPrice = dSelectedOptionsPrice + Double.parseDouble(selectedOptionsPricesArray[m]);
                                            }

                                            if (selectedOptionsPricesArray != null && m < selectedOptionsPricesArray.length)
                                            {
                                                selectedNewOptionPrice = selectedNewOptionPrice + selectedOptionsPricesArray[m] + ",";
                                            }

                                            if (selectedOptionsNamesArray != null && m < selectedOptionsNamesArray.length)
                                            {
                                                selectedNewOptionName = selectedNewOptionName + selectedOptionsNamesArray[m] + ",";
                                            }
                                        }

                                        // Each rebuilt list ends with one comma from the loop,
                                        // which is removed before storing.
                                        if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(","))
                                        {
                                            selectedNewOptionIds = selectedNewOptionIds.substring(0, selectedNewOptionIds.length() - 1);
                                        }

                                        if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(","))
                                        {
                                            selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length() - 1);
                                        }

                                        if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(","))
                                        {
                                            selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length() - 1);
                                        }

                                        // update the ids, prices and names
                                        orderProduct.setSelectedOptions(selectedNewOptionIds);
                                        orderProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
                                        orderProduct.setSelectedOptionNames(selectedNewOptionName);

                                        // The new total is the sum of the entry's option prices
                                        // plus the entry's own base price. For example,
                                        // option prices "5,4" and a price of "25" give 34.00.
                                        dSelectedOptionsPrice = dSelectedOptionsPrice + Double.parseDouble(orderProduct.getPrice());
                                        // The sum is formatted with two decimals in Locale.US
                                        // before it becomes the entry's total.
                                        String newTotalPrice = String.format(Locale.US, "%.2f", dSelectedOptionsPrice);
                                        // update the TOTAL PRICE of this order product.
                                        orderProduct.setTotalPrice(newTotalPrice);

                                        // set the product price for new product
                                        if (orderProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                                        {
                                            // The copy takes this entry's rebuilt values; if
                                            // several entries share its id, the last one in the
                                            // list wins.
                                            newProduct.setTotalPrice(newTotalPrice);
                                            newProduct.setSelectedOptions(selectedNewOptionIds);
                                            newProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
                                            newProduct.setSelectedOptionNames(selectedNewOptionName);
                                        }
                                    }
                                }

                                // check for product options to update the option details.
                                if (productOptionList != null && productOptionList.size() > 0)
                                {
                                    // Option objects whose id matches are patched in place with
                                    // the new name and price, so anything else holding these same
                                    // objects sees the change.
                                    for (int m = 0; m < productOptionList.size(); m++)
                                    {
                                        ProductOption option = productOptionList.get(m);

                                        if (option != null && option.getId() != null && option.getId().equalsIgnoreCase(optId))
                                        {
                                            option.setName(optName);
                                            option.setPrice(optPrice);
                                        }
                                    }

                                    // update the option list in order product.
                                    orderProduct.setProductOptions(productOptionList);

                                    // set the product options for new product
                                    if (orderProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                                    {
                                        // The copy gets this entry's option list object itself,
                                        // not a copy of it.
                                        newProduct.setProductOptions(productOptionList);
                                    }
                                }

                                // check for the selected option id set to update product selected option details.
                                if (optionIdsSet != null && !optionIdsSet.contains(optId))
                                {
                                    // this option id is not selected by user.
                                    optionIdsSet.remove(optId);
                                    orderProduct.setSelectedOptionsSet(optionIdsSet);

                                    // set the product option id set for new product
                                    if (orderProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                                    {
                                        newProduct.setSelectedOptionsSet(optionIdsSet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The server product lists removed option ids, comma-separated. Each id is disabled in the
     * database for the copy's product id. It is then dropped from every basket entry's selected
     * ids, prices, names and id set, and the entry's total becomes the sum of the remaining option
     * prices plus the base price. The option is also removed from the entry's option list. For
     * example, selected "3,7", prices "5,4" and price "25", with 7 removed, leave ids "3", prices
     * "5" and a total of 30.00.
     */
    private void doOptionNotAvailableIssue(Product product, Product newProduct)
    {
        // the product's available options comes with removed option ids.
        String removeOptiondIds = product.getOptionNotAvailableIds();

        if (!TextUtils.isEmpty(removeOptiondIds))
        {
            // The split gives one id per element, and the ids are applied one after another to the
            // same basket entries.
            String[] removeOptionIdsArray = removeOptiondIds.split(",");

            if (removeOptionIdsArray != null && removeOptionIdsArray.length > 0)
            {
                for (int i = 0; i < removeOptionIdsArray.length; i++)
                {
                    String removeOptionId = removeOptionIdsArray[i];

                    // disable the option in database using its product_id and option_id
                    coffee.getMySQLiteHelper(context.getActivity()).updateProductOptionStatus(newProduct.getId(), removeOptionId, "Disable");

                    // check in order list to update the latest values. If option is available in the order product then delete it.
                    if (coffee.getCurrentAreaOrderList() != null && coffee.getCurrentAreaOrderList().size() > 0)
                    {
                        for (int j = 0; j < coffee.getCurrentAreaOrderList().size(); j++)
                        {
                            Product orderProduct = coffee.getCurrentAreaOrderList().get(j);

                            String selectedOptionsIds = orderProduct.getSelectedOptions();
                            String selectedOptionsPrices = orderProduct.getSelectedOptionsPrices();
                            String selectedOptionsNames = orderProduct.getSelectedOptionNames();

                            // Entries without selected options keep their totals; only their
                            // option lists are pruned below.
                            if (!TextUtils.isEmpty(selectedOptionsIds))
                            {
                                String[] selectedOptionsIDsArray = selectedOptionsIds.split(",");
                                String[] selectedOptionsPricesArray = null;
                                if (selectedOptionsPrices != null)
                                {
                                    selectedOptionsPricesArray = selectedOptionsPrices.split(",");
                                }
                                String[] selectedOptionsNamesArray = null;
                                if (selectedOptionsNames != null)
                                {
                                    selectedOptionsNamesArray = selectedOptionsNames.split(",");
                                }

                                HashSet<String> optionIdsSet = (HashSet<String>) orderProduct.getSelectedOptionsSet();

                                if (selectedOptionsIDsArray != null && selectedOptionsIDsArray.length > 0)
                                {
                                    // keep every option except the removed one and sum up their prices
                                    Double dSelectedOptionsPrice = 0.0;
                                    String selectedNewOptionIds = "";
                                    String selectedNewOptionPrice = "", selectedNewOptionName = "";

                                    // Keeps every position whose id differs from the removed one,
                                    // ignoring case, and sums the kept prices. The matching
                                    // position is left out of all three lists, and its id is taken
                                    // out of the set.
                                    for (int k = 0; k < selectedOptionsIDsArray.length; k++)
                                    {
                                        if (!selectedOptionsIDsArray[k].equalsIgnoreCase(removeOptionId))
                                        {
                                            selectedNewOptionIds = selectedNewOptionIds + selectedOptionsIDsArray[k] + ",";

                                            if (selectedOptionsPricesArray != null && k < selectedOptionsPricesArray.length)
                                            {
                                                String price = selectedOptionsPricesArray[k];

                                                if (!TextUtils.isEmpty(price))
                                                {
                                                    dSelectedOptionsPrice = dSelectedOptionsPrice + Double.parseDouble(price);
                                                }

                                                selectedNewOptionPrice = selectedNewOptionPrice + selectedOptionsPricesArray[k] + ",";
                                            }
                                            if (selectedOptionsNamesArray != null && k < selectedOptionsNamesArray.length)
                                            {
                                                selectedNewOptionName = selectedNewOptionName + selectedOptionsNamesArray[k] + ",";
                                            }
                                        }
                                        else
                                        {
                                            // need to delete this option id from selected option ids.
                                            if (optionIdsSet != null && optionIdsSet.contains(removeOptionId))
                                            {
                                                optionIdsSet.remove(removeOptionId);
                                            }
                                        }
                                    }

                                    // The base price must parse as a number here. The total is
                                    // computed before the trailing commas are trimmed, which
                                    // doesn't affect it.
                                    dSelectedOptionsPrice = dSelectedOptionsPrice + Double.parseDouble(orderProduct.getPrice());
                                    String newTotalPrice = String.format(Locale.US, "%.2f", dSelectedOptionsPrice);
                                    // update the TOTAL PRICE of this order product.
                                    orderProduct.setTotalPrice(newTotalPrice);

                                    if (selectedNewOptionIds != null && selectedNewOptionIds.trim().endsWith(","))
                                    {
                                        selectedNewOptionIds = selectedNewOptionIds.substring(0, selectedNewOptionIds.length() - 1);
                                    }

                                    if (selectedNewOptionPrice != null && selectedNewOptionPrice.trim().endsWith(","))
                                    {
                                        selectedNewOptionPrice = selectedNewOptionPrice.substring(0, selectedNewOptionPrice.length() - 1);
                                    }

                                    if (selectedNewOptionName != null && selectedNewOptionName.trim().endsWith(","))
                                    {
                                        selectedNewOptionName = selectedNewOptionName.substring(0, selectedNewOptionName.length() - 1);
                                    }

                                    // update the ids, prices and names
                                    orderProduct.setSelectedOptions(selectedNewOptionIds);
                                    orderProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
                                    orderProduct.setSelectedOptionNames(selectedNewOptionName);
                                    // Entries with no id set keep a null set rather than getting
                                    // an empty one.
                                    if (optionIdsSet != null)
                                    {
                                        orderProduct.setSelectedOptionsSet(optionIdsSet);
                                    }

                                    // set the product price for new product
                                    if (orderProduct.getId().toString().equalsIgnoreCase(newProduct.getId().toString()))
                                    {
                                        // The copy takes this entry's values; if several entries
                                        // share its id, the last one in the list wins.
                                        newProduct.setTotalPrice(newTotalPrice);
                                        newProduct.setSelectedOptions(selectedNewOptionIds);
                                        newProduct.setSelectedOptionsPrices(selectedNewOptionPrice);
                                        newProduct.setSelectedOptionNames(selectedNewOptionName);
                                        if (optionIdsSet != null)
                                        {
                                            newProduct.setSelectedOptionsSet(optionIdsSet);
                                        }
                                    }
                                }
                            }

                            // check for product options to remove the unavailable option.
                            List<ProductOption> productOptionList = orderProduct.getProductOptions();
                            // Removes option objects with the removed id from this entry's own
                            // list, in place.
                            if (productOptionList != null && productOptionList.size() > 0)
                            {
                                for (int m = 0; m < productOptionList.size(); m++)
                                {
                                    ProductOption option = productOptionList.get(m);

                                    // remove the option from product options
                                    if (option != null && option.getId() != null && option.getId().equalsIgnoreCase(removeOptionId))
                                    {
                                        productOptionList.remove(option);
                                    }
                                }

                                // update the option list in order product.
                                orderProduct.setProductOptions(productOptionList);

                                // set the product options for new product
                                if (orderProduct.equals(newProduct))
                                {
                                    // Unlike the id comparison used above, this match relies on
                                    // Product.equals.
                                    newProduct.setProductOptions(productOptionList);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the prices of the selected options as a comma-separated string, in the order of the
     * ids in selectedOptions. Each id is matched, ignoring case, to the first option with that id,
     * and unmatched ids are skipped. A null product or an empty selection gives an empty string.
     * For example, ids "3,9,7" with option 3 priced 5 and option 7 priced 4 give "5,4".
     */
    private String getSelectedOptionsPrices(Product product)
    {
        String selectedOptionsPrices = "";

        if (product != null && !TextUtils.isEmpty(product.getSelectedOptions()))
        {
            String selectedOptionIDs = product.getSelectedOptions();
            String[] selectedOptionIdArray = selectedOptionIDs.split(",");
            // Arrays.asList wraps the array as a fixed-size list; it is only read here.
            List<String> selectedOptionIds = Arrays.asList(selectedOptionIdArray);

            if (selectedOptionIds != null && selectedOptionIds.size() > 0)
            {
                for (int j = 0; j < selectedOptionIds.size(); j++)
                {
                    String selectedOptionId = selectedOptionIds.get(j);

                    if (product.getProductOptions() != null && product.getProductOptions().size() > 0)
                    {
                        for (int i = 0; i < product.getProductOptions().size(); i++)
                        {
                            ProductOption productOption = product.getProductOptions().get(i);
                            String optionId = productOption.getId();

                            if (selectedOptionId.equalsIgnoreCase(optionId))
                            {
                                // A separator is added only once something has already been
                                // collected, so no leading or trailing comma appears.
                                if (selectedOptionsPrices.trim().equalsIgnoreCase(""))
                                {
                                    selectedOptionsPrices = selectedOptionsPrices + product.getProductOptions().get(i).getPrice();
                                }
                                else
                                {
                                    selectedOptionsPrices = selectedOptionsPrices + "," + product.getProductOptions().get(i).getPrice();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return selectedOptionsPrices;
    }

    /**
     * Builds the option names the same way getSelectedOptionsPrices builds prices, using getName()
     * rather than the getNameWithCommaChange() that getView shows.
     */
    private String getSelectedOptionsNames(Product product)
    {
        String selectedOptionsNames = "";

        if (product != null && !TextUtils.isEmpty(product.getSelectedOptions()))
        {
            String selectedOptionIDs = product.getSelectedOptions();
            String[] selectedOptionIdArray = selectedOptionIDs.split(",");
            List<String> selectedOptionIds = Arrays.asList(selectedOptionIdArray);

            if (selectedOptionIds != null && selectedOptionIds.size() > 0)
            {
                for (int j = 0; j < selectedOptionIds.size(); j++)
                {
                    String selectedOptionId = selectedOptionIds.get(j);

                    if (product.getProductOptions() != null && product.getProductOptions().size() > 0)
                    {
                        for (int i = 0; i < product.getProductOptions().size(); i++)
                        {
                            ProductOption productOption = product.getProductOptions().get(i);

                            String optionId = productOption.getId();

                            if (selectedOptionId.equalsIgnoreCase(optionId))
                            {
                                if (selectedOptionsNames.trim().equalsIgnoreCase(""))
                                {
                                    selectedOptionsNames = selectedOptionsNames + product.getProductOptions().get(i).getName();
                                }
                                else
                                {
                                    selectedOptionsNames = selectedOptionsNames + "," + product.getProductOptions().get(i).getName();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return selectedOptionsNames;
    }

    /**
     * Collects the ids of selected options that exist in the product's option list into a new
     * HashSet; duplicates collapse into one and unmatched ids are dropped.
     */
    private Set<String> getSelectedOptionsSet(Product product)
    {
        Set<String> selectedOptions = new HashSet<String>();

        if (product != null && !TextUtils.isEmpty(product.getSelectedOptions()))
        {
            String selectedOptionIDs = product.getSelectedOptions();
            String[] selectedOptionIdArray = selectedOptionIDs.split(",");
            List<String> selectedOptionIds = Arrays.asList(selectedOptionIdArray);

            if (selectedOptionIds != null && selectedOptionIds.size() > 0)
            {
                for (int j = 0; j < selectedOptionIds.size(); j++)
                {
                    String selectedOptionId = selectedOptionIds.get(j);

                    if (product.getProductOptions() != null && product.getProductOptions().size() > 0)
                    {
                        for (int i = 0; i < product.getProductOptions().size(); i++)
                        {
                            ProductOption productOption = product.getProductOptions().get(i);

                            String optionId = productOption.getId();

                            if (selectedOptionId.equalsIgnoreCase(optionId))
                            {
                                // Stores the option's own id, so its case follows the option list
                                // rather than the selected string.
                                selectedOptions.add(optionId);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Never null; the set is empty when nothing matches.
        return selectedOptions;
    }
}
