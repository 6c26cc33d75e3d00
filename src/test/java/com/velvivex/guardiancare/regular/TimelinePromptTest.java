package com.velvivex.guardiancare.regular;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.haibin.calendarview.CalendarView;
import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;


/** B13 from the timeline: with the IM websocket open the timeline asks about the unread daily reports; a socket the service closes shows its error. */
@RunWith(AppRunner.class)
public class TimelinePromptTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.server.putEvent("{\"babyid\":501,\"type\":0}"); // the kindergarten's arrival: an unread day
    }

    private View prompt() {
        return app.activity.findViewById(R.id.tv_confirm);
    }

    @Test
    public void unreadDaysPromptOpensTheirCalendar() {
        RegularJobsTest.openTimeline(app, "Amy");
        app.waitFor("the unread-days prompt", () -> prompt() != null && prompt().isShown());
        assertFalse(app.showsText(app.string(R.string.service_error_not_connected)));
        app.click(prompt());
        app.waitFor("the unread-days calendar", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(AppHarness.firstViewOfType(CalendarView.class, ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /** The service forgets the session: it closes the socket, and the children's grid says the service can't be reached. */
    @Test
    public void socketOfAForgottenSessionIsClosed() {
        app.waitForFragment(BabyGridFragment.class);
        app.waitFor("the children", () -> app.showsText("Amy"));
        assertFalse(app.showsText(app.string(R.string.service_error_not_connected)));
        app.server.forgetSessions();
        app.waitFor("the service error", () -> app.showsText(app.string(R.string.service_error_not_connected)));
    }
}
