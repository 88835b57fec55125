/*
 * Stand-in for the phone's SMS service (a billing service here): the connection that
 * Connector.open("sms://...") returns. Every send fails as unpaid unless a test called
 * SmsBilling.deliver(true).
 */
package phone.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsBillingConnection implements MessageConnection {
	private final String url;

	SmsBillingConnection(String url) {
		this.url = url;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		SmsBillingMessage message = new SmsBillingMessage();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String address = message.getAddress() != null ? message.getAddress() : url;
		SmsBilling.send(address, ((TextMessage) message).getPayloadText());
	}

	/**
	 * Fixed at one here, whereas the real service counts the segments a message needs.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * The real receive blocks until a message arrives. This stub refuses at once.
	 */
	public Message receive() throws IOException {
		throw new IOException("this SMS service only sends");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("this SMS service only sends");
	}

	public void close() {
	}
}
