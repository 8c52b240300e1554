import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 计费短信发送（无线消息 API）。在后台线程里调用，可能阻塞。
public final class SmsSender {
    // 向 number 发一条内容为 command 的短信；发出返回 true，任何异常（无权限、不支持、发送失败）都返回 false
    public boolean send(String command, String number) {
        MessageConnection connection = null;
        boolean sent = false;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(command);
            connection.send(message);
            sent = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Closing is tried separately, so a failure there does not turn a sent message into false.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sent;
    }
}
