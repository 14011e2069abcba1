/*
 * Checks app-wide wiring through the default EventBus and the database helper. The first test
 * asserts that each request and failure event class has a subscriber and that three DAO tables
 * exist. The second reads the stored company tool. The third posts a people-list load with a token
 * the server never issued and expects an UnauthorizedEvent followed by the session's user being
 * cleared.
 */
package com.dalmeria.inevent;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InEventTest extends AppTest {

    @Test
    public void bootRegistersTheServicesAndCreatesTheDatabase() throws Exception {
        EventBus bus = EventBus.getDefault();
        // The simple class name is the assertion message, so a failure names the event that lacks
        // a subscriber.
        Class[] requests = {SignInService.SignInEvent.class, PersonService.PersonCreateEvent.class,
                SponsorService.AddLeadEvent.class, CheckInOutService.CheckInAtEventEvent.class,
                CompanyService.LoadCompanyToolEvent.class, LectureService.LoadLectureListEvent.class,
                SpeakerService.LoadSpeakerListEvent.class, ApplicationSubscribers.OnRequestFailedEvent.class,
                InEvent.UnauthorizedEvent.class};
        for (Class request : requests) {
            assertTrue(request.getSimpleName(), bus.hasSubscriberForEvent(request));
        }

        DatabaseHelper db = ContentHelper.getDbHelper(app());
        assertTrue(db.getPersonDao().isTableExists());
        assertTrue(db.getPendingRequestDao().isTableExists());
        assertTrue(db.getLectureDao().isTableExists());
    }

    @Test
    public void companyToolLoadsAndIsSaved() throws Exception {
        // Posted at boot, so it may have been answered before the test began listening
        booted();

        CompanyTool tool = GlobalContents.getCompanyTool(app());
        assertTrue(tool.isFeed());
        assertEquals("People", tool.getTabText("networking", "default"));
        // A known key such as networking answers its configured label, while an unknown key falls
        // back to the default passed in.
        assertEquals("default", tool.getTabText("nothing", "default"));
    }

    @Test
    public void anUnauthorizedAnswerSignsTheUserOut() throws Exception {
        Person user = new Person();
        user.setTokenID("no-such-token");
        session().setAuthenticatedUser(user);

        // The token was never issued, so this load of event 101 is expected to come back
        // unauthorized.
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event(101), null, 10, 0, 0));
        await(InEvent.UnauthorizedEvent.class);
        // The sign-out can follow the event later, so the test polls rather than asserting at
        // once.
        waitFor(() -> session().getAuthenticatedUser() == null);
    }
}
