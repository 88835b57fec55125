/*
 * Stand-in for the phone's SMS service, which is a billing service here and is not rebuilt.
 * It refuses every message as unpaid: each send fails as undelivered (an IOException).
 * Only a test's own call, deliver(true), makes it deliver.
 *
 * Loaded by MicroEmulator with "--impl phone.sms.SmsBilling"; it then serves Connector.open("sms://...").
 * It records the address and text of every message it was asked to send.
 */
package phone.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsBilling extends ConnectorAdapter implements ImplementationInitialization {
	/** Every message asked to be sent, as { address, text }, delivered or not. */
	public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

	private static volatile boolean delivering;

	/** For tests only: makes later sends deliver (true) or fail as unpaid again (false). */
	public static void deliver(boolean paid) {
		delivering = paid;
	}

	static void send(String address, String text) throws IOException {
		sent.add(new String[] { address, text });
		if (!delivering) {
			throw new IOException("SMS to " + address + " not delivered: unpaid");
		}
	}

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return new SmsBillingConnection(name);
	}
}
