// Stand-in for the operator's SMS billing service, for MicroEmulator only (not packed in the game jar).
// MicroEmulator's Connector resolves "sms://" to this class. Like an unpaid service it refuses every
// message: send() throws an IOException, unless a test has called acceptSends(true).
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean accept;

    // For tests only: make the service accept (true) or refuse (false) the messages sent from now on.
    public static void acceptSends(boolean accepting) {
        accept = accepting;
    }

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
        if (!accept) {
            throw new IOException("SMS not sent: the billing service refused it");
        }
    }

    public void close() throws IOException {
    }
}
