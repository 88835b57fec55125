/*
 * Stand-in for lib.device.config.DeviceConfig, an outside device-configuration
 * library that no package registry serves. Only the two members PurchaseFlow
 * calls: the constructor and getVariant(), which picks which half of the
 * purchase item tables this device uses (0: the first half).
 */
package lib.device.config;

import javax.microedition.midlet.MIDlet;

public class DeviceConfig {
	public DeviceConfig(MIDlet midlet) {
	}

	public static int getVariant() {
		return 0;
	}
}
