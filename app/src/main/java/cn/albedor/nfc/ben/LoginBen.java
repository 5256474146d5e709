/*
 * Plain data holder for a byte string, pdGas, a charge number and an order code, with public
 * fields, getters, setters and a toString for logging.
 */
package cn.albedor.nfc.ben;

public class LoginBen {
    public String byteString;
    public int pdGas;
    public int chargeNum;
    public String orderCode;

    /**
     * Leaves both strings null and both numbers zero.
     */
    public LoginBen() {
    }

    /**
     * Sets all four fields in the order they are declared.
     */
    public LoginBen(String byteString, int pdGas, int chargeNum, String orderCode) {
        this.byteString = byteString;
        this.pdGas = pdGas;
        this.chargeNum = chargeNum;
        this.orderCode = orderCode;
    }

    public String getByteString() {
        return byteString;
    }

    public void setByteString(String byteString) {
        this.byteString = byteString;
    }

    public int getPdGas() {
        return pdGas;
    }

    public void setPdGas(int pdGas) {
        this.pdGas = pdGas;
    }

    public int getChargeNum() {
        return chargeNum;
    }

    public void setChargeNum(int chargeNum) {
        this.chargeNum = chargeNum;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * Quotes both strings and prints the numbers bare.
     */
    @Override
    public String toString() {
        return "LoginBen{" +
                "byteString='" + byteString + '\'' +
                ", pdGas=" + pdGas +
                ", chargeNum=" + chargeNum +
                ", orderCode='" + orderCode + '\'' +
                '}';
    }
}
