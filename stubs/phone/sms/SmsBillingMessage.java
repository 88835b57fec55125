/*
 * Stand-in for the phone's SMS service (a billing service here, refusing every message
 * as unpaid): the text message its connections hand out.
 */
package phone.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

final class SmsBillingMessage implements TextMessage {
	private String address;
	private String text;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return null;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}
}
