package cn.albedor.nfc;

/**
 * The EventBus event that Main2Activity logs.
 */
public class MessageClient {
    /**
     * Set only by the constructor; there is no setter.
     */
    private final String msg;

    public MessageClient(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
