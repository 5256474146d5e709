/*
 * Holds one card request from the page: a numeric type and ten text fields, including the server
 * path, the login token, the expected card number and the order's code, id, money and gas. Only
 * type has a setter. All other fields get their values only when an object is deserialized or
 * filled by reflection.
 */
package cn.albedor.nfc.ben;

import java.io.Serializable;

/**
 * The parameters that JavaScript sends as JSON, filled by Gson and handed to the NFC screen.
 * type 1 reads a card, 2 writes one.
 */
public class SendParamsBen implements Serializable {
    /**
     * A primitive int, so JSON without a type leaves it 0, which matches neither 1 nor 2.
     */
    private int type;
    private String path;
    private String token;
    private String userNumber;
    private String userAddress;
    /**
     * Declared as text, yet ReactModulesTest sends it as the JSON number 12.5 and expects the
     * screen to show 12.5 with its unit.
     */
    private String orderMoney;
    private String gasPurchase;
    private String payTime;
    private String orderCode;
    private String rnPageName;
    private String orderId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getToken() {
        return token;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getOrderMoney() {
        return orderMoney;
    }

    public String getGasPurchase() {
        return gasPurchase;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getRnPageName() {
        return rnPageName;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Prints every field in declaration order, with text values in single quotes and a null one as
     * the word null.
     */
    @Override
    public String toString() {
        return "SendParamsBen{" +
                "type=" + type +
                ", path='" + path + '\'' +
                ", token='" + token + '\'' +
                ", userNumber='" + userNumber + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", orderMoney='" + orderMoney + '\'' +
                ", gasPurchase='" + gasPurchase + '\'' +
                ", payTime='" + payTime + '\'' +
                ", orderCode='" + orderCode + '\'' +
                ", rnPageName='" + rnPageName + '\'' +
                ", orderId='" + orderId + '\'' +
                '}';
    }
}
