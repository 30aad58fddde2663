package event;

/**
 * A message posted on the EventBus, such as "Msg_SignIn" or "Msg_Color".
 */
public class MessageEvent {
    /**
     * The message is set once. An event carries nothing but this string.
     */
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
