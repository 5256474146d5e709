// Stand-in: the card system's server. It issues the card's instructions, so it is a plain
// stand-in: an HTTP server on 127.0.0.1 and a free port, serving the paths the NFC screen calls
// from the accounts and orders it is given, and answering from what it receives.
package cn.albedor.stubs;

import cn.albedor.utils.PosUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class CardServer {
    private static final String EXPIRED = "000001";

    private static class Account {
        String cardNo;
        String pin;
        boolean valid;
        // The card session of this login.
        byte[] cardRandom;
        byte[] hostRandom;
        byte[] sessionKey;
        boolean open;
        JSONObject card;
    }

    private static class Order {
        String code;
        int gas;
        boolean open = true;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private HttpServer server;

    /** A login (token) of the account that owns the card cardNo, whose PIN is pin. */
    public CardServer account(String token, String cardNo, String pin, boolean valid) {
        Account account = new Account();
        account.cardNo = cardNo;
        account.pin = pin;
        account.valid = valid;
        accounts.put(token, account);
        return this;
    }

    /** An open order of gas. */
    public CardServer order(String orderId, String orderCode, int gas) {
        Order order = new Order();
        order.code = orderCode;
        order.gas = gas;
        orders.put(orderId, order);
        return this;
    }

    /** Starts the server; returns its address, the path the screen is given. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Account account = accounts.get(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (account == null) {
                reply = new JSONObject().put("code", EXPIRED).put("message", "登录已过期");
            } else if (path.startsWith("/legroup/rq/isvalid/")) {
                reply = new JSONObject().put("flag", isValid(path.substring(20)) ? 1 : 0);
            } else if (path.startsWith("/leorder/writeCard/")) {
                Order order = orders.get(path.substring(19));
                reply = new JSONObject().put("flag", order != null && order.open ? 1 : 0);
                if (order != null) {
                    order.open = false;
                }
            } else if (path.equals("/nfc/firstHandshake")) {
                reply = firstHandshake(account, request.optString("byteString"));
            } else if (path.equals("/nfc/secondHandshake")) {
                reply = secondHandshake(account, request.optString("byteString"));
            } else if (path.equals("/nfc/case2ReadDec")) {
                reply = readDec(account, request.optString("byteString"));
            } else if (path.equals("/nfc/case3WriteEecAndVerify")) {
                reply = writeEec(account, request.optInt("chargeNum"), request.optString("orderCode"));
            } else {
                reply = error("无此接口");
            }
        } catch (Exception e) {
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isValid(String cardNo) {
        for (Account account : accounts.values()) {
            if (account.cardNo.equals(cardNo)) {
                return account.valid;
            }
        }
        return false;
    }

    private JSONObject firstHandshake(Account account, String cardRandom) throws Exception {
        account.open = false;
        account.sessionKey = null;
        if (!cardRandom.matches("[0-9A-F]{16}")) {
            return error("握手数据有误");
        }
        account.hostRandom = new byte[8];
        random.nextBytes(account.hostRandom);
        account.cardRandom = PosUtils.stringToBcd(cardRandom);
        account.sessionKey = Channel.sessionKey(account.cardRandom, account.hostRandom);
        byte[] cryptogram = Channel.cryptogram(account.sessionKey, Channel.HOST, account.cardRandom, account.hostRandom);
        return success(PosUtils.bcdToString(account.hostRandom) + PosUtils.bcdToString(cryptogram));
    }

    private JSONObject secondHandshake(Account account, String cardCryptogram) throws Exception {
        if (account.sessionKey == null) {
            return error("请先完成第一次握手");
        }
        // The card proves the session key with the randoms in the other order.
        byte[] expected = Channel.cryptogram(account.sessionKey, Channel.CARD, account.hostRandom, account.cardRandom);
        if (!PosUtils.bcdToString(expected).equals(cardCryptogram)) {
            account.sessionKey = null;
            return error("卡片认证失败");
        }
        account.open = true;
        return success(PosUtils.bcdToString(Channel.cryptogram(account.sessionKey, Channel.CONFIRM)));
    }

    /** Decodes the card record read through the open channel. */
    private JSONObject readDec(Account account, String record) throws Exception {
        if (!account.open) {
            return error("安全通道未建立");
        }
        if (!record.matches("[0-9A-F]{32}")) {
            return error("卡片数据有误");
        }
        ByteBuffer plain = ByteBuffer.wrap(Channel.aes(Cipher.DECRYPT_MODE, account.sessionKey, PosUtils.stringToBcd(record)));
        byte[] cardNo = new byte[8];
        plain.get(cardNo);
        account.card = new JSONObject()
                .put("cardNo", PosUtils.bcdToString(cardNo))
                .put("chargeTime", plain.getShort() & 0xFFFF)
                .put("pdGas", plain.getInt());
        return success(account.card);
    }

    /**
     * The instructions that write the order's gas with the given charge number, and the old ones
     * that write the card's previous values back.
     */
    private JSONObject writeEec(Account account, int chargeNum, String orderCode) throws Exception {
        if (account.card == null) {
            return error("请先读卡");
        }
        Order order = null;
        for (Order o : orders.values()) {
            if (o.code.equals(orderCode)) {
                order = o;
            }
        }
        if (order == null || !order.open) {
            return error("订单不存在或已写卡");
        }
        String keyInst = "00200000" + String.format("%02X", account.pin.length() / 2) + account.pin;
        JSONObject data = new JSONObject()
                .put("nfcCardInfo", instructions(account, keyInst, chargeNum, order.gas))
                .put("nfcCardInfoOld", instructions(account, keyInst,
                        account.card.getInt("chargeTime"), account.card.getInt("pdGas")));
        return success(data);
    }

    private JSONObject instructions(Account account, String keyInst, int charge, int gas) throws Exception {
        byte[] header = PosUtils.stringToBcd("80DC0000");
        byte[] values = ByteBuffer.allocate(6).putShort((short) charge).putInt(gas).array();
        String gasInst = "80DC00000E" + PosUtils.bcdToString(values)
                + PosUtils.bcdToString(Channel.cryptogram(account.sessionKey, header, values));
        return new JSONObject().put("pszKeyInst", keyInst).put("pszGasInst", gasInst);
    }

    private static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("code", 1).put("message", "成功").put("data", data);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("code", 2).put("message", message);
    }
}
