/*
 * Stand-in for the operator's premium SMS billing: the emulator's handler for "sms://" addresses.
 * A phone with no operator cannot pay, so send() refuses with an IOException. Only a test's own
 * call may set sendAllowed; nothing in the program sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	public static boolean sendAllowed = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) throws IOException {
		if (!sendAllowed)
			throw new IOException("SMS not sent: no operator");
	}

	public void close() {
	}
}
