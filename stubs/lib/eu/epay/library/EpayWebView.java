// Stand-in for the ePay payment window library (eu.epay.library), a billing service that no
// registry serves. Nothing is loaded and no payment is ever made: after LoadPaymentWindow returns,
// the listener gets PaymentWindowLoading, PaymentWindowLoaded and PaymentWindowCancelled, posted to
// the main looper.
package eu.epay.library;

import java.util.Map;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class EpayWebView {

	/**
	 * Test-only switch. Null (the default): the payment window is cancelled. A test that sets it
	 * gets PaymentAccepted(acceptWith) instead of PaymentWindowCancelled, e.g. with the keys
	 * "paymenttype" and "txnid".
	 */
	public static Map<String, String> acceptWith;

	private final PaymentResultListener listener;
	private final WebView webView;

	public EpayWebView(PaymentResultListener listener, WebView webView, boolean debug, String md5Key) {
		this.listener = listener;
		this.webView = webView;
	}

	public WebView LoadPaymentWindow(Map<String, String> params) {
		final Map<String, String> accepted = acceptWith;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.PaymentWindowLoading();
				listener.PaymentWindowLoaded();
				if (accepted != null) {
					listener.PaymentAccepted(accepted);
				} else {
					listener.PaymentWindowCancelled();
				}
			}
		});
		return webView;
	}
}
