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

	private final PaymentResultListener listener;
	private final WebView webView;

	public EpayWebView(PaymentResultListener listener, WebView webView, boolean debug, String md5Key) {
		this.listener = listener;
		this.webView = webView;
	}

	/**
	 * The page is never loaded into webView and PaymentAccepted is never sent, unlike ePay's
	 * window, which shows the payment form and reports the outcome.
	 */
	public WebView LoadPaymentWindow(Map<String, String> params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.PaymentWindowLoading();
				listener.PaymentWindowLoaded();
				listener.PaymentWindowCancelled();
			}
		});
		return webView;
	}
}
