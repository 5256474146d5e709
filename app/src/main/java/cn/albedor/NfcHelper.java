/*
 * Runs a contact-less card session over ISO-DEP. createConnect takes the tag from an NFC intent,
 * connects it through initNfc, then sends a fixed chain of commands (select, read UUID, get
 * challenge, external authentication), each only if the one before returned "9000". Every step
 * goes through sendCommand, which writes into one static NfcResult and returns it. The connected
 * card and that result are static and shared, so initNfc or createConnect must run before
 * sendCommand or isNfcConnect.
 */
package cn.albedor;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import cn.albedor.utils.BytesUtil;
import cn.albedor.utils.NfcOrderKey;
import cn.albedor.utils.NfcResult;
import cn.albedor.utils.PosUtils;

import java.io.IOException;

public class NfcHelper {
    /**
     * Card shared by every call; set by initNfc and read by sendCommand and isNfcConnect.
     */
    private static IsoDep isoDep = null;
    /**
     * One result object that each sendCommand overwrites, so a reference a caller keeps changes
     * with the next command.
     */
    private static NfcResult nfcResult;

    /**
     * 初始化nfc
     */
    public static void initNfc(IsoDep isoDep) throws IOException {
        nfcResult = new NfcResult();
        NfcHelper.isoDep = isoDep;
        isoDep.connect();
    }

    /**
     * 判断nfc是否连接
     */
    public static boolean isNfcConnect() {
        return isoDep.isConnected();
    }

    /**
     * 进行连接建立
     */
    public static NfcResult createConnect(Intent intent) {
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String[] techList = nfcTag.getTechList();
        // Only a tag listing the IsoDep technology is connected; for any other tag the previous
        // nfcResult is returned as it was.
        for (String s : techList) {
            if ("android.nfc.tech.IsoDep".equals(s)) {
                IsoDep isoDep = IsoDep.get(nfcTag);
                try {
                    initNfc(isoDep);
                    nfcResult = sendCommand(NfcOrderKey.SELECT);
                    if ("9000".equals(nfcResult.getCode())) {
                        nfcResult = sendCommand(NfcOrderKey.READ_UUID);
                        if ("9000".equals(nfcResult.getCode())) {
                            // The UUID text from the card is stored in the static
                            // NfcOrderKey.UUID.
                            NfcOrderKey.UUID = nfcResult.getMsg();
                            // 持卡人证书的规约对外身份认证进行认证
                            nfcResult = sendCommand(NfcOrderKey.GET_CHALLENGE);
                            if ("9000".equals(nfcResult.getCode())) {
                                // The challenge text the card returned goes into the external
                                // authentication command, and that command's result is what the
                                // caller gets.
                                nfcResult = sendCommand(NfcOrderKey.getExternalAuthentication(nfcResult.getMsg()));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed connect gets the same 1001 code as a lost connection in
                    // sendCommand.
                    nfcResult.setCode("1001");
                    nfcResult.setMsg("卡连接中断，请重新贴卡");
                }
                return nfcResult;
            }
        }
        return nfcResult;
    }

    /**
     * 进行指令数据交互
     */
    public static NfcResult sendCommand(String command) {
        try {
            // isoDep为卡片对象，如果isoDep连接上了卡片，则进行数据交互
            if (isoDep.isConnected()) {
                Log.i("sendCommendSuccess", "发送 : " + command);
                //发送的数据 执行的数据
                byte[] sendBytes = PosUtils.stringToBcd(command);
                //发送命令
                byte[] ret = isoDep.transceive(sendBytes);
                Log.i("sendCommendSuccess", "接收 : " + PosUtils.bcdToString(ret));
                //转换数据
                boolean answer = BytesUtil.getAnswer(ret);
                if (answer) {
                    nfcResult.setCode("9000");
                    nfcResult.setMsg(PosUtils.bcdToString(BytesUtil.getResult(ret)));
                } else {
                    nfcResult.setCode("1003");
                    nfcResult.setMsg("数据异常，请重新贴卡后检查数据");
                }

            } else {
                nfcResult.setCode("1001");
                nfcResult.setMsg("卡连接中断，请重新贴卡");
            }
        } catch (IOException e) {
            e.printStackTrace();
            nfcResult.setCode("1001");
            nfcResult.setMsg("卡连接中断，请重新贴卡");
        }
        return nfcResult;
    }


}
