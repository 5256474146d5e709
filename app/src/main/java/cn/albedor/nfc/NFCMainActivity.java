/*
 * Runs one NFC gas-card session, either a read or a write, chosen by the type in the SendParamsBen
 * from the launching intent. A tapped tag arrives through foreground dispatch in onNewIntent. The
 * card is then connected, and two handshakes pass card data through the server
 * (/nfc/firstHandshake, /nfc/secondHandshake) and back to the card via apiAdapter.onNext. After a
 * "9000" card reply, the card data is decoded by /nfc/case2ReadDec: a read validates the account
 * and hands the decoded JSON to a page through EventEmitter, while a write fetches key and gas
 * instructions, sends them to the card and reports the write with a PUT. Each step starts the next
 * from its success callback, with fields carrying state between steps; many failures show
 * Dialog_view, while JSON parse exceptions are only printed and stop the chain.
 */
package cn.albedor.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.albedor.NfcIntentKey;
import cn.albedor.R;
import cn.albedor.nfc.ben.LoginBen;
import cn.albedor.nfc.ben.SendParamsBen;
import cn.albedor.nfc.utils.EventEmitter;
import cn.albedor.nfc.utils.ScreenUtils;
import cn.albedor.utils.NfcApiAdapter;
import cn.albedor.utils.NfcCallBack;
import cn.albedor.utils.NfcResult;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCMainActivity extends AppCompatActivity {
    /**
     * Server payload from the latest successful handshake response. It is set on the OkHttp thread
     * in parseResponseStr1/2 and read in the posted UI runnable, which hands it to
     * apiAdapter.onNext.
     */
    private String data;
    /**
     * Card reply returned by apiAdapter.onNext. After the first handshake it becomes the second
     * handshake payload; after the second it must equal "9000" for the chain to continue.
     */
    String msg = "";

    /**
     * Dialog currently shown. Dialog_view replaces it with a new instance on every call, so the
     * dismiss calls in the step callbacks close whichever dialog was created last.
     */
    public AlertDialog dialog3;
    TextView dialog_text;

    /**
     * Wraps the NFC adapter and the card commands; every card step and the foreground dispatch in
     * onResume and onPause go through it.
     */
    private NfcApiAdapter apiAdapter;

    private String pszKeyInst; // 第二步秘钥
    private String pszGasInst; // 第三步秘钥
    /**
     * The Old pair is read from nfcCardInfoOld in the same response as the pair above. It is only
     * sent to the card with errorType 1, after the write-status update fails.
     */
    private String pszKeyInstOld; // 第二步秘钥
    private String pszGasInstOld; // 第三步秘钥
    /**
     * Session parameters from the launching intent: type, server base path, token, user and order
     * details and the page name for events. Type 1 selects reading and type 2 writing.
     */
    SendParamsBen sendParamsBen;

    TextView titleDetailTxt, info_text;

    LinearLayout order_view;

    TextView order_code,//订单编码
            payment_amount,//付款金额
            buyer_volume,//购买气量
            purchase_time,//购买时间
            user_address,//用户地址
            user_crad_number;//用户卡号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();

        titleDetailTxt = findViewById(R.id.titleDetailTxt);
        info_text = findViewById(R.id.info_text);
        order_view = findViewById(R.id.order_view);

        user_crad_number = findViewById(R.id.user_crad_number);
        payment_amount = findViewById(R.id.payment_amount);
        buyer_volume = findViewById(R.id.buyer_volume);
        purchase_time = findViewById(R.id.purchase_time);
        user_address = findViewById(R.id.user_address);
        order_code = findViewById(R.id.order_code);

        // Placeholder so the dismiss calls in early callbacks have a dialog to act on before
        // Dialog_view has run.
        dialog3 = new AlertDialog.Builder(this).create();


        // The extra is required; if it is missing this yields null and the log line below throws a
        // NullPointerException.
        sendParamsBen = (SendParamsBen) intent.getSerializableExtra("sendParamsBen");
        Log.i("sendParamsBen", sendParamsBen.getType() + sendParamsBen.getPath());

        // Type 1 uses the read title; any other type uses the write title and makes the order
        // panel visible. The text fields below are filled either way.
        if (sendParamsBen.getType() == 1) {
            titleDetailTxt.setText("NFC读卡");
            info_text.setText("读卡期间，请保持卡片勿离开");
        } else {
            order_view.setVisibility(View.VISIBLE);

            titleDetailTxt.setText("NFC写卡");
            info_text.setText("写卡期间，请保持卡片勿离开");
        }
        user_crad_number.setText(sendParamsBen.getUserNumber());
        user_address.setText(sendParamsBen.getUserAddress());
        // Units are appended to the values, so an order money of 50 shows as "50 元" and a gas
        // purchase of 10 as "10 m³".
        payment_amount.setText(sendParamsBen.getOrderMoney() + " 元");
        buyer_volume.setText(sendParamsBen.getGasPurchase() + " m³");
        purchase_time.setText(sendParamsBen.getPayTime());
        order_code.setText(sendParamsBen.getOrderCode());

        // onResume runs after onCreate and dereferences this without a null check, so it has to be
        // created here.
        apiAdapter = new NfcApiAdapter(this);
    }

    /**
     * 返回 按钮
     *
     * @param view
     */
    public void back(View view) {
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only tag-discovered intents start a session; other actions delivered here are ignored.
        // The network check comes first because every later step needs the server, and without a
        // network the user is asked to tap the card again.
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.getAction()) {
            if (isNetworkAvailable(this)) {
                createConnect(intent);
            } else {
                Dialog_view("当前网络出问题了，请检测网络是否异常，然后重新贴卡");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be switched off before the activity leaves the foreground.
        // The null check skips this when the wrapper holds no adapter.
        if (null != apiAdapter.getAdapter()) {
            apiAdapter.getAdapter().disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in front, tapped tags are routed to onNewIntent using the pending
        // intent, filters and tech list prepared by apiAdapter.
        if (null != apiAdapter.getAdapter()) {
            apiAdapter.getAdapter().enableForegroundDispatch(this, apiAdapter.getPendingIntent(), apiAdapter.getIntentFilter(), apiAdapter.getTechList());
        }
    }

    /**
     * 取第一章数据
     */
    private void createConnect(Intent intent) {
        // Opens the tag carried by the intent. Success continues to sendFirstHandshake; failure
        // shows the adapter's error text on the UI thread.
        apiAdapter.createConnect(intent, new NfcCallBack(){
            @Override
            protected void sendOrderSuccess(NfcResult result) {
                // The card's first-step value is read under NfcIntentKey.SSC_FIRST and sent to the
                // server as the first handshake payload.
                String byteString = apiAdapter.onSafeValueData(NfcIntentKey.SSC_FIRST, null);
                Log.d("\n 第一次握手  byteString =",byteString);
                // Clears whichever dialog is up, such as an earlier error, before the attempt goes
                // on.
                dialog3.dismiss();

                sendFirstHandshake(byteString);
            }

            @Override
            protected void sendOrderError(String result) {
                Log.d("\n 第一次握手 失败 =",result);
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view(result);
                            }
                        });
            }
        });
    }

    /**
     * 取第三章数据
     */
    private void sendKeyInst(String s, int errorType) {
        Log.i("进入sendKeyInst", s);
        // Sends the key instruction to the card. The reply is only logged: any success moves on to
        // the gas instruction. errorType selects which one, 0 for the new pair and 1 for the old
        // pair stored by sendCardResult.
        apiAdapter.sendCommand(s, new NfcCallBack() {
            @Override
            protected void sendOrderSuccess(NfcResult result) {
                Log.d("\n PIN  成功 =",result.getMsg());
                dialog3.dismiss();

                if(errorType == 0) {
                    sendGasInst(pszGasInst, errorType);
                } else {
                    sendGasInst(pszGasInstOld, errorType);
                }
            }

            @Override
            protected void sendOrderError(String result) {
                Log.d("\n PIN  失败 =", result);
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty text keeps the message that the dialog layout already holds.
                        Dialog_view("");
                    }
                });
            }
        });
    }

    /**
     * 取第四章数据
     */
    private void sendGasInst(String s, int errorType) {
        // Sends the gas instruction and maps the card's reply. "9000" is success, and the codes
        // 1000 to 1003 each get their own message; any other reply shows nothing.
        apiAdapter.sendCommand(s, new NfcCallBack() {
            @Override
            protected void sendOrderSuccess(NfcResult result) {

                Log.d("\n 第二次握手  成功 =", result.getMsg());
                if (result.getMsg().equals("9000")) {
                    Log.e("dcvf", result.getMsg());
                    // Only a write with the new instructions reports the write to the server. With
                    // errorType 1, even "9000" ends in a failure dialog, because that run follows
                    // a failed status update.
                    if(errorType == 0){
                        Write_card_sent_successfully(); //修改写卡状态
                    }else{
                        Dialog_view("写卡失败，请稍后再试！");
                    }

                } else if ("1000".equals(result.getMsg())) {
                    Dialog_view("写卡失败，非所属机构燃气卡！");
                } else if ("1001".equals(result.getMsg())) {
                    Dialog_view("写卡失败，请保持NFC卡片在写卡位置！");
                } else if ("1002".equals(result.getMsg())) {
                    Dialog_view("写卡失败，卡片异常请去营业厅处理！");
                } else if ("1003".equals(result.getMsg())) {
                    Dialog_view("写卡失败，请稍后再试！");
                }
            }

            @Override
            protected void sendOrderError(String result) {
                Log.d("\n 第二次握手  失败 =", result);
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A transport failure here is reported as a generic write failure
                                // whatever errorType was.
                                Dialog_view("写卡失败，请稍后再试！");
                            }
                        });
            }
        });
    }

    /**
     * 取第2章数据
     */
    private void getCardData() {

        // Runs after the second handshake. The raw card data in result.getMsg() goes unchanged to
        // readCRD for decoding on the server.
        apiAdapter.getCardData(new NfcCallBack() {
            @Override
            protected void sendOrderSuccess(NfcResult result) {
                Log.d("\n 读卡数据  成功 =",result.getMsg());
                dialog3.dismiss();

                readCRD(result.getMsg());
            }

            @Override
            protected void sendOrderError(String result) {
                Log.d("\n 读卡数据  失败 =", result);
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view("");
                    }
                });
            }
        });

    }


    /**
     * First server handshake. It posts the card's first value to /nfc/firstHandshake and passes
     * the parsed response to parseResponseStr1.
     */
    private void sendFirstHandshake(String byteString) {
        // A new client is built for each request, with 10 s connect and write timeouts and a 20 s
        // read timeout. Every other request method repeats this setup.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        // Card bytes travel as the byteString field of a LoginBen, serialised to JSON by Gson.
        LoginBen loginBen = new LoginBen();
        loginBen.setByteString(byteString);
        Gson gson = new Gson();

        String jsonL = gson.toJson(loginBen);
        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), jsonL
        );

        // The token from the launching parameters is sent unchanged as the Authorization header.
        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/nfc/firstHandshake")
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .post(form)
                .build();
        // OkHttp runs these callbacks off the main thread, so each dialog is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A code equal to the text "000001" means the login has expired, and the chain
                    // stops. This check comes before parseResponseStr1 reads code as an integer.
                    if (jsonObject.has("code") && "000001".equals(jsonObject.getString("code"))) {
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view("登录已过期，请您重新登录！");
                            }
                        });
                        return;
                    }
                    parseResponseStr1(jsonObject);

                } catch (JSONException e) {
                    // An unparseable body is only printed. No dialog appears, and the session
                    // stops here.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Second handshake. Same envelope as the first, but the payload is the card reply from
     * apiAdapter.onNext and the response goes to parseResponseStr2.
     */
    private void sendSecondHandshake(String byteString) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        LoginBen loginBen = new LoginBen();
        loginBen.setByteString(byteString);
        Gson gson = new Gson();

        String jsonL = gson.toJson(loginBen);
        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), jsonL
        );

        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/nfc/secondHandshake")
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .post(form)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("code") && "000001".equals(jsonObject.getString("code"))) {
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view("登录已过期，请您重新登录！");
                            }
                        });
                        return;
                    }
                    parseResponseStr2(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseResponseStr1(JSONObject jsonObject) {
        try {
            // Only code 1 continues; any other code shows the server's message. A missing code or
            // message field throws and is caught below, and then no dialog appears.
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 1) {
                dialog3.dismiss();

                data = jsonObject.getString("data");

                // The card command runs on the UI thread, and its reply becomes the second
                // handshake payload.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msg = apiAdapter.onNext(data);
                        Log.d("读卡成功",msg);

                        sendSecondHandshake(msg);
                    }
                });

            } else {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view(message);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseResponseStr2(JSONObject jsonObject) {
        try {
            Log.e("ssc2", jsonObject + "");
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            // On code 1 the server payload is sent to the card. Only a card reply of "9000" leads
            // to getCardData; any other reply ends the session without a dialog.
            if (code == 1) {
                dialog3.dismiss();

                data = jsonObject.getString("data");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msg = apiAdapter.onNext(data);

                        Log.i("msg1111", msg);

                        if (msg.equals("9000")) {
                            getCardData();
                        }
                    }
                });

            } else {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view(message);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the raw card data with the order code to /nfc/case2ReadDec. The whole response text,
     * not just its data field, is passed on to readCardResult.
     */
    private void readCRD(String byteString) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        LoginBen loginBen = new LoginBen();
        loginBen.setByteString(byteString);
        loginBen.setOrderCode(sendParamsBen.getOrderCode());

        Gson gson = new Gson();

        String jsonL = gson.toJson(loginBen);
        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), jsonL
        );

        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/nfc/case2ReadDec")
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .post(form)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows the dialog with its layout text.
                        Dialog_view("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseStr = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.has("code") && "000001".equals(jsonObject.getString("code"))) {
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view("登录已过期，请您重新登录！");
                            }
                        });
                        return;
                    }
                    readCardResult(responseStr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the account behind the card number that was read. cardJson is the full decode
     * response, and it is forwarded to the page once the check passes.
     */
    private void isValidUserNumber(String numberStr, String cardJson) {

        Log.e("进入isValidUserNumber。。。", numberStr + " | " +cardJson);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), ""
        );

        // No method is set on the builder, so OkHttp sends this as a GET with the card number as
        // the last path segment.
        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/legroup/rq/isvalid/"+ numberStr)
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure is reported to the user as a card read problem.
                        Dialog_view("卡片读取有误,请更换卡片后再次尝试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // flag must be present as an integer; otherwise the exception is only printed
                    // and nothing is shown.
                    int flag = jsonObject.getInt("flag");
                    if (flag == 1) {
                        // With no expected user number, any card on a valid account is accepted.
                        // Otherwise the number read from the card must equal the expected one.
                        if(sendParamsBen.getUserNumber().isEmpty()){
                            EventEmitter.sendEvent(sendParamsBen.getRnPageName(), cardJson);

                            NFCMainActivity.this.finish();
                        }else{
                            // 判断卡号是否一致
                            if (numberStr.equals(sendParamsBen.getUserNumber())) {
                                Log.e("卡号相同：", "");
                                EventEmitter.sendEvent(sendParamsBen.getRnPageName(), cardJson);

                                NFCMainActivity.this.finish();
                            } else {
                                Log.e("卡号不同：", "读取卡号为："+ numberStr + "，实际卡号：" + sendParamsBen.getUserNumber());
                                NFCMainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Dialog_view("读卡失败，卡号不一致");
                                            }
                                        });
                            }
                        }

                    } else {
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialog_view("您的账户异常,请去营业厅处理");
                                    }
                                });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the decode response for both session types. It takes the text rather than the parsed
     * object so that the same text can be forwarded in a read.
     */
    private void readCardResult(String response) {
        Log.e("readCardResult", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.e("dfg", jsonObject + "");
            // Only code 1 continues. The data field is itself a JSON string, so it is parsed a
            // second time into JSON1.
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 1) {
                dialog3.dismiss();
                String data = jsonObject.getString("data");

                JSONObject JSON1 = new JSONObject(data);

                int chargeTime = JSON1.getInt("chargeTime");
                // The pdGas value is discarded, but it must still be present as an integer.
                // Otherwise getInt throws and the outer catch ends the session with no dialog.
                JSON1.getInt("pdGas");
                String cardNo = JSON1.getString("cardNo");

                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("sendParamsBen:",sendParamsBen.toString());
                            // Type 1 goes on to the account check. Type 2 writes only when the
                            // card number matches the order's user number. Any other type stops
                            // here silently.
                            if (sendParamsBen.getType() == 1) {

                                isValidUserNumber(cardNo, response);
                            }

                            if(sendParamsBen.getType() == 2) {

                                if (cardNo.equals(sendParamsBen.getUserNumber())) {
                                    sendCRD(chargeTime);
                                } else {
                                    Dialog_view("读卡失败，卡号不一致");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialog_view(message);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for the write instructions for this order. Its response goes to
     * sendCardResult, which starts the card write.
     */
    private void sendCRD(int chargeTime) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        LoginBen loginBen = new LoginBen();
        // The charge count is the card's count plus one; for example, a card reporting chargeTime
        // 4 sends chargeNum 5. pdGas is always sent as 2.
        loginBen.setChargeNum(chargeTime + 1);
        loginBen.setOrderCode(sendParamsBen.getOrderCode());
        loginBen.setPdGas(2);

        Gson gson = new Gson();
        String json = gson.toJson(loginBen);
        Log.i("json", json);
        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), json
        );

        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/nfc/case3WriteEecAndVerify")
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .post(form)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("code") && "000001".equals(jsonObject.getString("code"))) {
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view("登录已过期，请您重新登录！");
                            }
                        });
                        return;
                    }
                    sendCardResult(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the key and gas instructions for both the new and the old card state. The write then
     * starts from the UI thread.
     */
    private void sendCardResult(JSONObject jsonObject) {
        try {
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 1) {
                dialog3.dismiss();
                String data = jsonObject.getString("data");


                JSONObject JSON1 = new JSONObject(data);

                // Both nfcCardInfo and nfcCardInfoOld must be present. If either is missing,
                // getJSONObject throws and the card is not touched.
                pszKeyInst = JSON1.getJSONObject("nfcCardInfo").getString("pszKeyInst");
                pszGasInst = JSON1.getJSONObject("nfcCardInfo").getString("pszGasInst");

                // The old pair is stored before the write starts so that the failure path in
                // Write_card_sent_successfully can send it.
                pszKeyInstOld = JSON1.getJSONObject("nfcCardInfoOld").getString("pszKeyInst");
                pszGasInstOld = JSON1.getJSONObject("nfcCardInfoOld").getString("pszGasInst");

                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendKeyInst(pszKeyInst, 0);
                    }
                });

            } else {

                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog_view(message);
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开提示框
     *
     * @param text
     */

    private void Dialog_view(String text) {

        // A fresh dialog is built and stored in dialog3 on every call. Earlier dialogs are not
        // dismissed here and stay open until the user closes them.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.high_opinion_dialog_layout3, null, false);
        dialog3 = new AlertDialog.Builder(this).setView(dialogView).create();
        ImageView dialog_close = dialogView.findViewById(R.id.close);
        // Closes this dialog, not a newer one that dialog3 may hold by then.
        AlertDialog dialog = dialog3;
        // The close icon dismisses the dialog captured just above.
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog_text = dialogView.findViewById(R.id.dialog_text);
        // The window size is set after show(), so the dialog's own layout pass does not override
        // it.
        dialog3.show();
        dialog3.setCancelable(true);

        if (sendParamsBen.getType() == 1) {

            // The text is only replaced when the message is non-empty; the two type branches
            // behave the same way.
            if (text != "") {
                dialog_text.setText(text);
            }
        } else {

            if (text != "") {

                dialog_text.setText(text);
            }
        }


        // The width is seven eighths of the screen, with the division done first: a 1080-pixel
        // screen gives 1080 / 8 = 135, then 135 * 7 = 945. The height wraps the content.
        dialog3.getWindow().setLayout(ScreenUtils.getScreenWidth(this) / 8 * 7, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Returns true as soon as any network reports CONNECTED, printing each network's state and
     * type along the way. It returns false with no connectivity service, an empty network list or
     * no connected network.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println(i + "===状态===" + info[i].getState());
                    System.out.println(i + "===类型===" + info[i].getTypeName());
                    // 判断当前网络状态是否为连接状态
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 写卡完成
     */
    private void Write_card_sent_successfully() {
        // Reports the finished write for the order id with a PUT and an empty JSON body. It is
        // only reached after the card accepted the new gas instruction.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        //请求的数据
        RequestBody form = FormBody.create(MediaType.parse(
                "application/json; charset=utf-8"), ""
        );

        Request request = new Request.Builder().url(sendParamsBen.getPath() + "/leorder/writeCard/" + sendParamsBen.getOrderId())
                .header("Content-Type", "application/json")
                .header("Authorization", sendParamsBen.getToken())
                .put(form)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // On a failed status update the card is written again with the old key and
                        // gas instructions, errorType 1. In sendGasInst, errorType 1 ends in a
                        // failure dialog and never calls this method again, so the two cannot
                        // loop.
                        sendKeyInst(pszKeyInstOld, 1);
                        Dialog_view("写卡失败");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("code") && "000001".equals(jsonObject.getString("code"))) {
                        // An expired login also counts as a failed update. The old instructions
                        // are sent back to the card before the dialog is shown.
                        sendKeyInst(pszKeyInstOld, 1);
                        NFCMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog_view("登录已过期，请您重新登录！");
                            }
                        });
                        return;
                    }
                    Write_card_sent(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void Write_card_sent(JSONObject jsonObject) {
        try {

            // flag 1 confirms the update: the page receives an empty-string event and the screen
            // closes. Any other flag shows a failure without touching the card again; a missing
            // flag throws and is only printed.
            int flag = jsonObject.getInt("flag");

            if (flag == 1) {

                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EventEmitter.sendEvent(sendParamsBen.getRnPageName(), "");
                        NFCMainActivity.this.finish();
                    }
                });

            } else {

                NFCMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialog_view("写卡失败");
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
