/*
 * Static helpers used across the app, each standing alone with no shared state apart from the
 * precompiled phone pattern. Most tolerate null input by returning a neutral value such as false,
 * {0, 0}, "" or an empty array, or by doing nothing. The dialog helpers all pass through canShow
 * first and build plain AlertDialogs. Where colours are given, they apply them after show(),
 * because the button and message views exist only once the dialog is shown.
 */
package com.hb.coffee.utils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shared helpers: connectivity, location, units, hashing, validation, keyboard and dialogs.
 * Dialogs are plain AlertDialogs; a colour of -1 means the default colour.
 */
public class CommonUtil {

	/**
	 * An optional leading "+" then 8 to 15 digits; matches() requires the whole string to fit.
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{8,15}");

	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null info, reported as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * The last known position as {latitude, longitude}, or {0, 0} when there is none or the
	 * location permission is missing.
	 */
	public static double[] getGPS(Context context) {
		double[] gps = { 0, 0 };
		if (context == null) {
			return gps;
		}
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return gps;
		}
		// GPS is tried before network, and the first provider with a stored fix wins; no new fix
		// is requested.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					gps[0] = location.getLatitude();
					gps[1] = location.getLongitude();
					break;
				}
			} catch (RuntimeException e) {
				// No permission or no such provider: try the next one.
			}
		}
		return gps;
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded to the nearest pixel, e.g. 16 dp at density 1.5 gives 24 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff turns negative bytes into 0 to 255, so each byte gives exactly
				// two hex digits and the result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are standard on the platform, so this is not expected to run; checked
			// exceptions are rewrapped unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** 8 to 15 digits, optionally after a "+"; spaces and dashes are ignored. */
	public static boolean isValidPhone(String phone) {
		// Spaces and dashes are stripped first, so "+45 12-34-56-78" becomes "+4512345678", ten
		// digits, and matches.
		return phone != null && PHONE.matcher(phone.replaceAll("[ -]", "")).matches();
	}

	/** The locations' full addresses, index-aligned with the list. */
	public static String[] convertLocationToStringArray(List<com.hb.coffee.model.Location> locations) {
		if (locations == null) {
			return new String[0];
		}
		String[] array = new String[locations.size()];
		for (int i = 0; i < array.length; i++) {
			String address = locations.get(i).getFullAddress();
			// A null address becomes "" so the array stays index-aligned with the list.
			array[i] = address == null ? "" : address;
		}
		return array;
	}

	public static void hideEdtKeyboard(View view, Activity activity) {
		// The currently focused view is preferred, and the given view is used only when nothing
		// has focus; a null activity would throw here.
		View focus = activity.getCurrentFocus();
		hideKeyboard(focus != null ? focus : view, activity);
	}

	public static void showKeyboard(View view, Context context) {
		if (view == null || context == null) {
			return;
		}
		// Focus comes first so the input method has a focused target to attach to.
		view.requestFocus();
		InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(View view, Context context) {
		if (view == null || context == null) {
			return;
		}
		InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			// The keyboard is closed through the view's window token, so the view must be attached
			// to a window for this to take effect.
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * "No internet" dialog. "Prøv igen" runs the public no-argument method on target again.
	 */
	public static void showNoInternetDialog(final Method method, final Object target, Context context) {
		// Nothing is shown for a null context or a finishing activity.
		if (!canShow(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("Ingen internetforbindelse")
				.setMessage("Der er ingen forbindelse til internettet. Tjek din forbindelse og prøv igen.")
				.setPositiveButton("Prøv igen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							// The method is called with no arguments; any failure, including an
							// exception thrown inside it, is only logged.
							method.invoke(target);
						} catch (Exception e) {
							Log.e("CommonUtil", "Retry failed: " + e);
						}
					}
				})
				.setNegativeButton("Annuller", null)
				.show();
	}

	/** One-button dialog; the button runs the listener (if any) and closes the dialog. */
	public static void showDialog(String title, String message, String buttonText,
			final View.OnClickListener listener, Context context) {
		if (!canShow(context)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// The listener receives the dialog's own button view; the dialog closes after
					// the click whether or not a listener is set.
					listener.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		});
		builder.show();
	}

	/** Message dialog; closing it focuses focusView, if given. */
	public static void showDialog(String message, final View focusView, Context context) {
		if (!canShow(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissal by any means, not just the OK button, moves the focus.
						if (focusView != null) {
							focusView.requestFocus();
						}
					}
				})
				.show();
	}

	/** Validation alert; the field gets the focus when it closes. */
	public static void showDialog2(String message, EditText field, Activity activity) {
		// Delegates to the focus-restoring variant with the activity as context.
		showDialog(message, field, activity);
	}

	public static void showInfoDialog(String title, String message, Context context) {
		// Passing null as the listener makes the button only close the dialog.
		showDialog(title, message, "OK", null, context);
	}

	/**
	 * Branded OK dialog with a message in the given colour (-1 = default). Every caller passes
	 * isAtea = true, which means an OK button only.
	 */
	public static void showAteaDialog(String title, String message, int color, Context context,
			boolean isAtea) {
		if (!canShow(context)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", null);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		AlertDialog dialog = builder.show();
		if (color != -1) {
			// findViewById works only after show() has created the dialog's views, hence the
			// lookup after showing.
			TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setTextColor(color);
			}
		}
	}

	public static void showAteaDialog(String message, int color, Context context, boolean isAtea) {
		// A null title makes the full variant skip setTitle.
		showAteaDialog(null, message, color, context, isAtea);
	}

	/**
	 * OK/Cancel dialog. OK runs onOk; Cancel (shown only when showCancel is true) just closes it.
	 * Colours of -1 keep the default button colour.
	 */
	public static void showAlertDialog(String title, String message, String okText, int okColor,
			String cancelText, int cancelColor, boolean showCancel, Context context,
			final View.OnClickListener onOk) {
		if (!canShow(context)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onOk != null) {
					onOk.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		});
		if (showCancel) {
			builder.setNegativeButton(cancelText, null);
		}
		AlertDialog dialog = builder.show();
		// setButtonColor ignores a null button and a colour of -1.
		setButtonColor(dialog.getButton(DialogInterface.BUTTON_POSITIVE), okColor);
		if (showCancel) {
			setButtonColor(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), cancelColor);
		}
	}

	/** Pops every back-stack entry. */
	public static void clearBackstack(FragmentManager fragmentManager) {
		if (fragmentManager.getBackStackEntryCount() > 0) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, synchronously, before
			// returning.
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/** Name of the card behind an ePay "paymenttype" code. */
	public static String getCardName(String paymentType) {
		if (paymentType == null) {
			return "Betalingskort";
		}
		// Trimming lets " 3" match; null and any unlisted code fall back to the generic
		// "Betalingskort".
		switch (paymentType.trim()) {
		case "1":
			return "Dankort";
		case "2":
			return "eDankort";
		case "3":
			return "Visa";
		case "4":
			return "MasterCard";
		case "6":
			return "JCB";
		case "7":
			return "Maestro";
		case "8":
			return "Diners Club";
		case "9":
			return "American Express";
		case "11":
			return "Forbrugsforeningen";
		default:
			return "Betalingskort";
		}
	}

	private static void setButtonColor(Button button, int color) {
		if (button != null && color != -1) {
			button.setTextColor(color);
		}
	}

	/** A dialog needs a live context: not null and, for an activity, not finishing. */
	private static boolean canShow(Context context) {
		// A non-activity context passes as long as it is not null.
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}
}
