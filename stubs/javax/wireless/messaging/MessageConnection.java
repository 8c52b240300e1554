// Stand-in for the Wireless Messaging API (JSR-120) javax.wireless.messaging.MessageConnection, for compiling
// and testing on MicroEmulator only; a real phone supplies the real API. Not packed in the game jar.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
