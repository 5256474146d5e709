package cn.albedor.utils;

/**
 * The answer of one card command: code "9000" on success, "1001" when the connection was lost,
 * "1003" for a refused or malformed answer; msg holds the data or the message to show.
 */
public class NfcResult {
    /**
     * "9000", "1001" or "1003", as the class comment lists.
     */
    private String code;
    /**
     * After NfcApiAdapter.send, an empty success msg has become "9000".
     */
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
