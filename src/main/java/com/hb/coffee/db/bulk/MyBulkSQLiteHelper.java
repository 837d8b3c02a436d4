/*
 * Keeps offline copies of server data in SQLite tables and rebuilds model objects from them. Most
 * lists are written by a replace step (replaceRows, or insertLocations for locations and areas)
 * that deletes the old rows and inserts the new ones in one transaction. They are read back in
 * rowid order, which is insertion order. Locations own areas and products own options through id
 * columns, and a parent and its children are written together. Single products are also patched in
 * place: the favourite flag, the selected options, and an option's price, name or status.
 */
package com.hb.coffee.db.bulk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hb.coffee.model.Area;
import com.hb.coffee.model.Category;
import com.hb.coffee.model.Company;
import com.hb.coffee.model.Field;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.ProductOption;
import com.hb.coffee.model.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local SQLite store (offline data). One instance per process (Coffee.getMySQLiteHelper);
 * every public method is synchronized, so it can be used from the UI and worker threads. Lists
 * come back in the order they were inserted.
 */
public class MyBulkSQLiteHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "coffee.db";
	/**
	 * Changing a column list in TABLES reaches installed databases only if this number is raised,
	 * because onCreate runs only when the file is first created; onUpgrade then rebuilds every
	 * table.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Each entry is a table name, one space, then its column list: onCreate appends the whole
	 * entry to CREATE TABLE, and onUpgrade drops the name before the first space. Only products
	 * has a primary key, so the other tables accept duplicate rows; booleans are stored as INTEGER
	 * 0 or 1.
	 */
	private static final String[] TABLES = {
			"fields (name TEXT, placeHolder TEXT, value TEXT, mandatory INTEGER)",
			"locations (id TEXT, location TEXT, fullAddress TEXT, streetName TEXT, postalCode TEXT, city TEXT, distance TEXT)",
			"areas (locationId TEXT, id TEXT, name TEXT, imageURL TEXT)",
			"firms (id TEXT, name TEXT)",
			"subscriptions (locationId TEXT, name TEXT, content TEXT, userSubscribedStatus TEXT)",
			"categories (areaId TEXT, id TEXT, name TEXT, productCount TEXT, seqNo TEXT, imageURL TEXT)",
			"products (id TEXT PRIMARY KEY, areaId TEXT, categoryId TEXT, categoryName TEXT, name TEXT, description TEXT,"
					+ " imageURL TEXT, productLable TEXT, price TEXT, stock TEXT, expired INTEGER, deliverable INTEGER,"
					+ " favorite INTEGER, selectedOptions TEXT, expireDateOnly TEXT, expireTimeOnly TEXT,"
					+ " expireDateString TEXT, deliveryDate TEXT, deliveryTime TEXT, deliveryDateString TEXT)",
			"options (productId TEXT, id TEXT, name TEXT, price TEXT, status TEXT)",
			"paymentMethods (title TEXT, merchantId TEXT, secretKey TEXT)" };

	public MyBulkSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// For "firms (id TEXT, name TEXT)", the text before the first space is "firms". All
			// stored data is dropped, whatever the old and new versions are.
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
		}
		onCreate(db);
	}

	// ---- registration fields ----

	public synchronized void insertFields(List<Field> fields) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// A null list still clears the table, since replaceRows then runs with no rows.
		if (fields != null) {
			for (Field field : fields) {
				ContentValues values = new ContentValues();
				values.put("name", field.getName());
				values.put("placeHolder", field.getPlaceHolder());
				values.put("value", field.getValue());
				// Stored as 1 or 0, and read back as true only for exactly 1.
				values.put("mandatory", field.isMandatory() ? 1 : 0);
				rows.add(values);
			}
		}
		replaceRows("fields", null, null, rows);
	}

	public synchronized List<Field> fetchAllFields() {
		List<Field> fields = new ArrayList<Field>();
		// rowid order matches the list last passed to insertFields, because that call deleted
		// every row and inserted the new ones in list order.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM fields ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				Field field = new Field();
				field.setName(str(c, "name"));
				field.setPlaceHolder(str(c, "placeHolder"));
				field.setValue(str(c, "value"));
				field.setMandatory(c.getInt(c.getColumnIndexOrThrow("mandatory")) == 1);
				fields.add(field);
			}
		} finally {
			c.close();
		}
		return fields;
	}

	// ---- locations and their areas ----

	public synchronized void insertLocations(List<Location> locations) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Areas are cleared together with locations in the same transaction, so no area is
			// left over from a location that is no longer stored.
			db.delete("locations", null, null);
			db.delete("areas", null, null);
			if (locations != null) {
				for (Location location : locations) {
					ContentValues values = new ContentValues();
					values.put("id", location.getId());
					values.put("location", location.getLocation());
					values.put("fullAddress", location.getFullAddress());
					values.put("streetName", location.getStreetName());
					values.put("postalCode", location.getPostalCode());
					values.put("city", location.getCity());
					values.put("distance", location.getDistance());
					db.insert("locations", null, values);
					// getAreas must not return null; an exception here skips
					// setTransactionSuccessful, so endTransaction rolls back and the old data
					// stays.
					for (Area area : location.getAreas()) {
						ContentValues areaValues = new ContentValues();
						areaValues.put("locationId", location.getId());
						areaValues.put("id", area.getId());
						areaValues.put("name", area.getName());
						areaValues.put("imageURL", area.getImageURL());
						db.insert("areas", null, areaValues);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<Location> fetchAllLocations() {
		List<Location> locations = new ArrayList<Location>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM locations ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				Location location = new Location();
				location.setId(str(c, "id"));
				location.setLocation(str(c, "location"));
				location.setFullAddress(str(c, "fullAddress"));
				location.setStreetName(str(c, "streetName"));
				location.setPostalCode(str(c, "postalCode"));
				location.setCity(str(c, "city"));
				location.setDistance(str(c, "distance"));
				locations.add(location);
			}
		} finally {
			c.close();
		}
		// Areas are read only after the locations cursor is closed, with one query per location
		// matched on its id; a null id is looked up as the empty string.
		for (Location location : locations) {
			Cursor a = db.rawQuery("SELECT * FROM areas WHERE locationId = ? ORDER BY rowid",
					new String[] { nn(location.getId()) });
			try {
				while (a.moveToNext()) {
					Area area = new Area();
					area.setId(str(a, "id"));
					area.setName(str(a, "name"));
					area.setImageURL(str(a, "imageURL"));
					// Appends to the list the Location itself returns, so that list must accept
					// add.
					location.getAreas().add(area);
				}
			} finally {
				a.close();
			}
		}
		return locations;
	}

	// ---- firms ----

	public synchronized void insertFirms(List<Company> firms) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (firms != null) {
			for (Company firm : firms) {
				ContentValues values = new ContentValues();
				values.put("id", firm.getId());
				values.put("name", firm.getName());
				rows.add(values);
			}
		}
		replaceRows("firms", null, null, rows);
	}

	public synchronized List<Company> fetchAllFirms() {
		List<Company> firms = new ArrayList<Company>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM firms ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				Company firm = new Company();
				firm.setId(str(c, "id"));
				firm.setName(str(c, "name"));
				firms.add(firm);
			}
		} finally {
			c.close();
		}
		return firms;
	}

	// ---- subscriptions ----

	/** Replaces all stored subscriptions; each carries its own locationId. */
	public synchronized void insertSubscriptions(List<Subscription> subscriptions) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (subscriptions != null) {
			for (Subscription subscription : subscriptions) {
				ContentValues values = new ContentValues();
				values.put("locationId", subscription.getLocationId());
				values.put("name", subscription.getName());
				values.put("content", subscription.getContent());
				values.put("userSubscribedStatus", subscription.getUserSubscribedStatus());
				rows.add(values);
			}
		}
		// Subscriptions of every location are replaced at once, unlike categories, which are
		// replaced one area at a time.
		replaceRows("subscriptions", null, null, rows);
	}

	/** A mutable list (the caller sorts it); never null. */
	public synchronized List<Subscription> fetchSubscriptions(String locationId) {
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		// nn turns a null locationId into the empty string, because rawQuery rejects null bind
		// arguments.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT * FROM subscriptions WHERE locationId = ? ORDER BY rowid",
				new String[] { nn(locationId) });
		try {
			while (c.moveToNext()) {
				Subscription subscription = new Subscription();
				subscription.setLocationId(str(c, "locationId"));
				subscription.setName(str(c, "name"));
				subscription.setContent(str(c, "content"));
				// A null status is stored in the object as the empty string.
				subscription.setUserSubscribedStatus(nn(str(c, "userSubscribedStatus")));
				subscriptions.add(subscription);
			}
		} finally {
			c.close();
		}
		return subscriptions;
	}

	// ---- categories ----

	/** Replaces the categories of one area. */
	public synchronized void insertCategories(String areaId, List<Category> categories) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (categories != null) {
			for (Category category : categories) {
				ContentValues values = new ContentValues();
				values.put("areaId", areaId);
				values.put("id", category.getId());
				values.put("name", category.getName());
				values.put("productCount", category.getProductCount());
				values.put("seqNo", category.getSeqNo());
				values.put("imageURL", category.getImageURL());
				rows.add(values);
			}
		}
		// Only this area's rows are deleted, so other areas' categories stay.
		replaceRows("categories", "areaId = ?", new String[] { nn(areaId) }, rows);
	}

	/** A mutable list (the caller removes and sorts); never null. */
	public synchronized List<Category> fetchCategories(String areaId) {
		List<Category> categories = new ArrayList<Category>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT * FROM categories WHERE areaId = ? ORDER BY rowid", new String[] { nn(areaId) });
		try {
			while (c.moveToNext()) {
				Category category = new Category();
				category.setId(str(c, "id"));
				category.setName(str(c, "name"));
				category.setProductCount(str(c, "productCount"));
				category.setSeqNo(str(c, "seqNo"));
				category.setImageURL(str(c, "imageURL"));
				categories.add(category);
			}
		} finally {
			c.close();
		}
		return categories;
	}

	/** Randomly reassigns the stored image URLs among the area's categories. */
	public synchronized void shuffleCategoryImages(String areaId) {
		// Reads every rowid and image URL of the area, shuffles only the URLs, then writes them
		// back by rowid in one transaction, so the same set of URLs is kept. Example: rows 1, 2, 3
		// holding u1, u2, u3 might end as u3, u1, u2. With zero or one category, nothing changes.
		SQLiteDatabase db = getWritableDatabase();
		List<Long> rowIds = new ArrayList<Long>();
		List<String> urls = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT rowid, imageURL FROM categories WHERE areaId = ?",
				new String[] { nn(areaId) });
		try {
			while (c.moveToNext()) {
				rowIds.add(c.getLong(0));
				urls.add(c.getString(1));
			}
		} finally {
			c.close();
		}
		Collections.shuffle(urls);
		db.beginTransaction();
		try {
			for (int i = 0; i < rowIds.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("imageURL", urls.get(i));
				db.update("categories", values, "rowid = ?", new String[] { String.valueOf(rowIds.get(i)) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---- products and their options ----

	/** The stored product with its options, favourite flag and selected options; null if absent. */
	public synchronized Product fetchProduct(String productId) {
		SQLiteDatabase db = getReadableDatabase();
		Product product = null;
		Cursor c = db.rawQuery("SELECT * FROM products WHERE id = ?", new String[] { nn(productId) });
		try {
			// id is the primary key, so at most one row matches.
			if (c.moveToFirst()) {
				product = new Product();
				product.setId(str(c, "id"));
				product.setAreaId(str(c, "areaId"));
				product.setCategoryId(str(c, "categoryId"));
				product.setCategoryName(str(c, "categoryName"));
				product.setName(str(c, "name"));
				// description and deliveryDateString come back as empty strings instead of null;
				// the other text columns may be null.
				product.setDescription(nn(str(c, "description")));
				product.setImageURL(str(c, "imageURL"));
				product.setProductLable(str(c, "productLable"));
				product.setPrice(str(c, "price"));
				product.setStock(str(c, "stock"));
				product.setExpired(c.getInt(c.getColumnIndexOrThrow("expired")) == 1);
				product.setDeliverable(c.getInt(c.getColumnIndexOrThrow("deliverable")) == 1);
				product.setFavorite(c.getInt(c.getColumnIndexOrThrow("favorite")) == 1);
				product.setSelectedOptions(str(c, "selectedOptions"));
				product.setExpireDateOnly(str(c, "expireDateOnly"));
				product.setExpireTimeOnly(str(c, "expireTimeOnly"));
				product.setExpireDateString(str(c, "expireDateString"));
				product.setDeliveryDate(str(c, "deliveryDate"));
				product.setDeliveryTime(str(c, "deliveryTime"));
				product.setDeliveryDateString(nn(str(c, "deliveryDateString")));
			}
		} finally {
			c.close();
		}
		// Returns before querying options, so an absent product gives null rather than an empty
		// Product.
		if (product == null) {
			return null;
		}
		Cursor o = db.rawQuery("SELECT * FROM options WHERE productId = ? ORDER BY rowid",
				new String[] { nn(productId) });
		try {
			while (o.moveToNext()) {
				ProductOption option = new ProductOption();
				option.setId(str(o, "id"));
				option.setName(str(o, "name"));
				option.setPrice(str(o, "price"));
				option.setStatus(str(o, "status"));
				// Options are appended to getProductOptions, which must return a list that accepts
				// add.
				product.getProductOptions().add(option);
			}
		} finally {
			o.close();
		}
		return product;
	}

	/** Inserts or replaces the product and its options. */
	public synchronized void updateProduct(Product product) {
		// Keeps whatever favourite flag the product object carries.
		writeProduct(product, product.isFavorite());
	}

	/** Same as updateProduct, for a product shown in the favourites list: it stays a favourite. */
	public synchronized void updateProductFromFavorite(Product product) {
		writeProduct(product, true);
	}

	public synchronized void updateOptionData(String optionId, String price, String name, String status) {
		ContentValues values = new ContentValues();
		values.put("price", price);
		values.put("name", name);
		values.put("status", status);
		// Matches on the option id alone, so every stored option row with that id is changed,
		// across all products; no match changes nothing.
		getWritableDatabase().update("options", values, "id = ?", new String[] { nn(optionId) });
	}

	public synchronized void updateProductOptionStatus(String productId, String optionId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Limited to one product's option, unlike updateOptionData.
		getWritableDatabase().update("options", values, "productId = ? AND id = ?",
				new String[] { nn(productId), nn(optionId) });
	}

	/** Stores the favourite flag and the selected option ids (CSV) of a product. */
	public synchronized void setProductFavorite(String areaId, String productId, boolean fav,
			String selectedOptionsCsv) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("favorite", fav ? 1 : 0);
		values.put("selectedOptions", selectedOptionsCsv);
		// update returns the number of rows changed. 0 means the product is not stored yet, so a
		// row is inserted that holds only id, areaId, favorite and selectedOptions. A later
		// fetchProduct returns that row with null for the other text columns, except description
		// and deliveryDateString, which come back empty.
		if (db.update("products", values, "id = ?", new String[] { nn(productId) }) == 0) {
			values.put("id", productId);
			values.put("areaId", areaId);
			db.insert("products", null, values);
		}
	}

	private void writeProduct(Product product, boolean favorite) {
		// A null product or a null id makes the write a silent no-op.
		if (product == null || product.getId() == null) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", product.getId());
			values.put("areaId", product.getAreaId());
			values.put("categoryId", product.getCategoryId());
			values.put("categoryName", product.getCategoryName());
			values.put("name", product.getName());
			values.put("description", product.getDescription());
			values.put("imageURL", product.getImageURL());
			values.put("productLable", product.getProductLable());
			values.put("price", product.getPrice());
			values.put("stock", product.getStock());
			values.put("expired", product.isExpired() ? 1 : 0);
			values.put("deliverable", product.isDeliverable() ? 1 : 0);
			values.put("favorite", favorite ? 1 : 0);
			values.put("selectedOptions", product.getSelectedOptions());
			values.put("expireDateOnly", product.getExpireDateOnly());
			values.put("expireTimeOnly", product.getExpireTimeOnly());
			values.put("expireDateString", product.getExpireDateString());
			values.put("deliveryDate", product.getDeliveryDate());
			values.put("deliveryTime", product.getDeliveryTime());
			values.put("deliveryDateString", product.getDeliveryDateString());
			// CONFLICT_REPLACE removes any stored row with the same id and inserts this one, so
			// every column now comes from this product object.
			db.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// Options are deleted and inserted again in the same transaction, so the stored
			// options always match the product's current list; a null list leaves the product with
			// none.
			db.delete("options", "productId = ?", new String[] { product.getId() });
			if (product.getProductOptions() != null) {
				for (ProductOption option : product.getProductOptions()) {
					ContentValues optionValues = new ContentValues();
					optionValues.put("productId", product.getId());
					optionValues.put("id", option.getId());
					optionValues.put("name", option.getName());
					optionValues.put("price", option.getPrice());
					optionValues.put("status", option.getStatus());
					db.insert("options", null, optionValues);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---- payment methods ----

	public synchronized void insertPaymentMethods(List<PaymentMethod> methods) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (methods != null) {
			for (PaymentMethod method : methods) {
				ContentValues values = new ContentValues();
				values.put("title", method.getTitle());
				values.put("merchantId", method.getMerchantId());
				values.put("secretKey", method.getSecretKey());
				rows.add(values);
			}
		}
		replaceRows("paymentMethods", null, null, rows);
	}

	/** Never null. */
	public synchronized List<PaymentMethod> fetchPaymentMethods() {
		List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
		// rowid order is the order of the list last given to insertPaymentMethods.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM paymentMethods ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				PaymentMethod method = new PaymentMethod();
				method.setTitle(str(c, "title"));
				method.setMerchantId(str(c, "merchantId"));
				method.setSecretKey(str(c, "secretKey"));
				methods.add(method);
			}
		} finally {
			c.close();
		}
		return methods;
	}

	// ---- helpers ----

	/** Deletes the rows matching where/args (all rows when where is null) and inserts rows, in one transaction. */
	private void replaceRows(String table, String where, String[] args, List<ContentValues> rows) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// A null where deletes every row of the table.
			db.delete(table, where, args);
			for (ContentValues values : rows) {
				// insert returns -1 for a failed row instead of throwing, so that row is skipped
				// and the others are still committed.
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static String str(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not
		// return; a SQL NULL comes back as null.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static String nn(String value) {
		// Used for query bind arguments, which rawQuery and update reject when null, and for text
		// fields that callers expect to be non-null.
		return value == null ? "" : value;
	}
}
