/*
 * Checks Main2Activity under Robolectric. Its two buttons each start NFCMainActivity, whose title
 * shows whether it was opened for reading or writing. The activity stays registered on the default
 * EventBus, logging each MessageClient text, only until it is destroyed.
 */
package cn.albedor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import cn.albedor.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {
    /**
     * Taken through setup once per test instance, so each test starts with a created, resumed
     * activity.
     */
    private final ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();

    private String titleAfterClick(int button) {
        controller.get().findViewById(button).performClick();
        // The started Intent is replayed into a real NFCMainActivity, so the title comes from how
        // that screen reads the Intent's extras.
        NFCMainActivity screen = Robolectric.buildActivity(NFCMainActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        return ((TextView) screen.findViewById(R.id.titleDetailTxt)).getText().toString();
    }

    @Test
    public void buttonsOpenTheNfcScreenForReadingAndWriting() {
        assertEquals("NFC读卡", titleAfterClick(R.id.btn_pin));
        assertEquals("NFC写卡", titleAfterClick(R.id.btn_write));
    }

    @Test
    public void logsMessagesOnlyWhileItLives() {
        Main2Activity activity = controller.get();
        EventBus.getDefault().post(new MessageClient("hello"));
        assertEquals("hello", ShadowLog.getLogsForTag("我i收到了").get(0).msg);
        assertTrue(EventBus.getDefault().isRegistered(activity));

        // After destroy the activity must be gone from the shared default bus, or later posts
        // would reach a dead subscriber.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }
}
