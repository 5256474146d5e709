/*
 * Screen with two buttons that open NFCMainActivity, one for reading (type 1) and one for writing
 * (type 2), each passing a SendParamsBen that carries the same type. While it lives, it also logs
 * every MessageClient posted on EventBus.
 */
package cn.albedor.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cn.albedor.R;
import cn.albedor.nfc.ben.SendParamsBen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Registered with EventBus while the screen lives; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called on the main thread for each posted MessageClient; it only logs the message text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void MessageServer(MessageClient moniBean) {
        Log.e("我i收到了", moniBean.getMsg());
    }


    public void btn_pin(View view) {
        Intent intent = new Intent(this, NFCMainActivity.class);
        // NFCMainActivity takes its mode from the SendParamsBen: 1 for reading, 2 for writing.
        intent.putExtra("type", 1);
        intent.putExtra("sendParamsBen", sendParamsBen(1));
        startActivity(intent);
    }

    public void btn_write(View view) {
        Intent intent = new Intent(this, NFCMainActivity.class);
        intent.putExtra("type", 2);
        // Only the write button also passes "num" with the value 2.
        intent.putExtra("num", 2);
        intent.putExtra("sendParamsBen", sendParamsBen(2));
        startActivity(intent);
    }

    /**
     * Builds parameters with only the type set; every other field keeps its default.
     */
    private static SendParamsBen sendParamsBen(int type) {
        SendParamsBen sendParamsBen = new SendParamsBen();
        sendParamsBen.setType(type);
        return sendParamsBen;
    }
}
