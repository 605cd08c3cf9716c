package it.icontact.android.pdf2ipad.beans;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;

/**
 * Answer of url_offline_subscription, e.g.
 * <pre>
 * &lt;result&gt;
 *   &lt;operationResult&gt;OK&lt;/operationResult&gt;
 *   &lt;operationMessage&gt;code ok&lt;/operationMessage&gt;
 * &lt;/result&gt;
 * </pre>
 * operationResult: OK (valid code), KO (code not valid), NOTFOUND (unknown code), TOOMANYDEVICES
 * (device limit reached); any other value is a generic error. operationMessage is the server's
 * own wording, for the log.
 */
public class OfflineSubscriptionResponse {
	private String message;
	private String result;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isValidSubscription() {
		return "OK".equals(result);
	}

	/**
	 * The string_offline_subscription_* text matching the result.
	 */
	public int getMessageResource() {
		Log.d("OfflineSubscriptionResponse", result + ": " + message);
		if ("OK".equals(result)) {
			return R.string.string_offline_subscription_code_ok;
		} else if ("KO".equals(result)) {
			return R.string.string_offline_subscription_code_ko;
		} else if ("NOTFOUND".equals(result)) {
			return R.string.string_offline_subscription_err_notfound;
		} else if ("TOOMANYDEVICES".equals(result)) {
			return R.string.string_offline_subscription_err_toomanydevices;
		}
		return R.string.string_offline_subscription_err_generic;
	}
}
