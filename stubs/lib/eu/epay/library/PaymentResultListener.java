// Stand-in for the ePay payment window library (eu.epay.library), a billing service that no
// registry serves. The callback interface the app implements.
package eu.epay.library;

import java.util.Map;

public interface PaymentResultListener {

	void PaymentWindowLoading();

	void PaymentWindowLoaded();

	void PaymentLoadingAcceptPage();

	void PaymentWindowCancelled();

	void PaymentAccepted(Map<String, String> paymentDetails);

	void ErrorOccurred(int errorCode, String errorCaption, String errorDescription);

	void Debug(String debugInfo);
}
