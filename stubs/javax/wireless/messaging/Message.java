// Stand-in for the Wireless Messaging API (JSR-120) javax.wireless.messaging.Message, for compiling and
// testing on MicroEmulator only; a real phone supplies the real API. Not packed in the game jar.
package javax.wireless.messaging;

public interface Message {
}
