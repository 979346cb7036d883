/*
 * Stands in for the SMS and e-mail gateways behind the outside servers: prints each message sent
 * and keeps the last one for each phone or address.
 */
package api.impl.amfscp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Outbox {

	private static final Map<String, String> lastSent = new ConcurrentHashMap<>();

	static void send(String channel, String to, String text) {
		lastSent.put(to, text);
		System.out.println("[" + channel + " to " + to + "] " + text);
	}

	public static String lastSentTo(String to) {
		return lastSent.get(to);
	}
}
