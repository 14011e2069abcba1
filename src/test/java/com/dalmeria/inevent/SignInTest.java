package com.dalmeria.inevent;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class SignInTest extends AppTest {

    private Response<JsonResponse> signIn(String username, String password) {
        EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        return await(SignInService.SignInResponseEvent.class).jsonResponse;
    }

    @Test
    public void aGoodPasswordGivesAToken() {
        Response<JsonResponse> response = signIn("ana@example.com", "ana123");

        assertEquals(200, response.code());
        Person person = new Person(response.body().self);
        assertEquals("Ana Souza", person.getName());
        assertFalse(person.getTokenID().isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Response<JsonResponse> response = signIn("ana@example.com", "wrong");

        assertEquals(401, response.code());
        assertNull(response.body());
    }

    @Test
    public void aPersonRegisteredThroughPersonServiceCanSignIn() {
        EventBus.getDefault().post(new PersonService.PersonCreateEvent("New Person", "new@example.com", "secret1"));
        Response<Person> created = await(PersonService.PersonCreatedEvent.class).response;
        assertEquals(200, created.code());
        assertEquals("New Person", created.body().getName());

        EventBus.getDefault().post(new PersonService.PersonCreateEvent("Again", "new@example.com", "other"));
        assertEquals(406, await(PersonService.PersonCreatedEvent.class).response.code());

        assertEquals(200, signIn("new@example.com", "secret1").code());
    }

    @Test
    public void theOlderRequestPathRegistersAPerson() {
        final Object[] answer = new Object[2];
        Person.create("Older Path", "older@example.com", "secret2", new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                answer[0] = response.getStatusLine().getStatusCode();
                answer[1] = result;
            }
        }));
        waitFor(() -> answer[0] != null);

        assertEquals(200, answer[0]);
        assertEquals("older@example.com", new Person((JSONObject) ((JSONObject) answer[1])
                .optJSONArray("data").optJSONObject(0)).getEmail());
    }
}
