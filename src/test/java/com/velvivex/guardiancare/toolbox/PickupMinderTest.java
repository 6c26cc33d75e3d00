/*
 * Walks a pick-up minder from sign-in to a child's event list. One event for child 501 is stored
 * on the server, and then the minder signs in. The pick-up screen must list Amy, and tapping her
 * name must open her event list showing the arrival.
 */
package com.velvivex.guardiancare.toolbox;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.toolbox.pickupproxy.ChildEventListFragment;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** E8: a pick-up minder (grandpa, named for Amy) sees the child's arrival from the kindergarten. */
@RunWith(AppRunner.class)
public class PickupMinderTest {

    @Test
    public void minderSeesTheChildsArrival() {
        AppHarness app = AppHarness.current();
        // Stored before launch, so the event already exists when the minder's screens first ask
        // for events.
        app.server.putEvent("{\"babyid\":501,\"type\":0}");
        app.launch();
        app.login("grandpa@example.com", "secret4", false);
        app.waitForFragment(PickupProxyFragment.class);
        app.waitFor("the child to pick up", () -> app.showsText("Amy"));
        app.clickText("Amy");
        app.waitForFragment(ChildEventListFragment.class);
        app.waitFor("Amy's arrival", () -> app.showsText("Arrival"));
    }
}
