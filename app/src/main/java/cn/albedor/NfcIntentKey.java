/*
 * String constants for a card being opened, not opened or unsupported, and for the results of the
 * first, second and third SSC card take.
 */
package cn.albedor;

public class NfcIntentKey {
    /**
     * 未开通
     */
    public static final String UNOPENED = "unopend";
    /**
     * 已开通
     */
    public static final String OPENED = "opend";
    /**
     * 不支持
     */
    public static final String NONSUPPORT = "no_support";
    /**
     * SSC第一次拿卡返回
     */
    public static final String SSC_FIRST = "ssc_first";
    /**
     * SSC第二次拿卡返回
     */
    public static final String SSC_SECOND = "ssc_second";
    /**
     * SSC第三次拿卡返回
     */
    public static final String SSC_THIRD = "ssc_third";
}
