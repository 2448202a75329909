/*
 * Registers a DataReceiver subclass for its refresh, add and remove actions, sends one broadcast
 * of each plus one with an unrelated action, and checks which handler each reached, and with which
 * extras, from the order of the recorded calls. The overridden handlers only append a line to a
 * shared list, so the one assertion covers both routing and argument passing. Each send drains the
 * main looper, so the receiver has run before the next broadcast goes out.
 */
package cn.valmevex.mydoctor.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.valmevex.mydoctor.R;

/** A data broadcast reaches the handler that its action names, with the extras it carries. */
@RunWith(RobolectricTestRunner.class)
public class DataReceiverTest {

    @Test
    public void eachActionReachesItsHandler() {
        // Each handler appends one line here, so the order of lines is the order in which the
        // broadcasts were handled.
        final List<String> calls = new ArrayList<>();
        DataReceiver receiver = new DataReceiver() {
            @Override public void refreshData(String entity, String json) { calls.add("refresh " + entity + " " + json); }
            // The add line records the count and entity but not the JSON, since the add broadcast
            // carries no JSON extra.
            @Override protected void addData(int n, String entity, String json) { calls.add("add " + n + " " + entity); }
            @Override protected void removeData(int n, String entity, String id) { calls.add("remove " + n + " " + id); }
        };
        IntentFilter filter = new IntentFilter(DataReceiver.DATA_REFRESH_ACTION);
        filter.addAction(DataReceiver.DATA_ADD_ACTION);
        filter.addAction(DataReceiver.DATA_REMOVE_ACTION);
        // The filter must hold all three actions, or the add and remove broadcasts would never
        // reach the receiver.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);

        send(new Intent(DataReceiver.DATA_REFRESH_ACTION)
                .putExtra(DataReceiver.INTENT_ENTITY_KEY, DataReceiver.EntityType.MESSAGE_TYPE)
                .putExtra(DataReceiver.INTENT_JSON_KEY, "@m1"));
        send(new Intent(DataReceiver.DATA_ADD_ACTION).putExtra(DataReceiver.INTENT_CLICK_NUM_KEY, 3)
                .putExtra(DataReceiver.INTENT_ENTITY_KEY, "Doctor"));
        send(new Intent(DataReceiver.DATA_REMOVE_ACTION).putExtra(DataReceiver.INTENT_CLICK_NUM_KEY, 1)
                .putExtra(DataReceiver.INTENT_JSON_KEY, "@d2"));
        // This action is not in the filter, so it must add nothing, which the exact expected
        // string checks.
        send(new Intent("other_action"));

        // The refresh line shows that EntityType.MESSAGE_TYPE reads as Message, and the remove
        // line shows the id that was sent under the JSON key.
        assertEquals("[refresh Message @m1, add 3 Doctor, remove 1 @d2]", calls.toString());
        assertEquals("MyDoctor", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it makes onReceive run before
        // send returns.
        ShadowLooper.idleMainLooper();
    }
}
