/*
 * Turns sign-in requests posted on an EventBus into HTTP calls and posts the outcome back on the
 * same bus. A caller posts a FacebookDoSignInEvent or SignInEvent; the matching subscriber
 * enqueues a Retrofit call, and the callback posts either a response event holding the raw
 * Retrofit Response or an empty error event. The subscribers only run once an instance is
 * registered with the bus.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class SignInService {
    private EventBus bus;
    private Calls calls;

    public static class FacebookDoSignInEvent {
        public final String facebookToken;
        public FacebookDoSignInEvent(String facebookToken) {
            this.facebookToken = facebookToken;
        }
    }

    public static class FacebookSignedInEvent {
        public final Response<JsonResponse> jsonResponse;
        public FacebookSignedInEvent(Response<JsonResponse> response) {
            this.jsonResponse = response;
        }
    }

    /**
     * Carries no fields, because the Throwable from the failed call is not passed on.
     */
    public static class FacebookSignInErrorEvent {}

    public static class SignInEvent {
        public final String username;
        public final String password;
        public SignInEvent(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * The username is copied from the request event, so subscribers can tie the response to the
     * account that was tried.
     */
    public static class SignInResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        public final String username;
        public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class SignInErrorEvent {

    }

    public SignInService(EventBus bus){
        this.bus = bus;

        // The Calls proxy is built once per service from the shared Retrofit instance, and every
        // subscriber reuses it.
        calls = NetworkHelper.getRetrofit().create(SignInService.Calls.class);
    }

    /**
     * ASYNC runs this on a bus background thread, and enqueue then hands the network work to
     * Retrofit's own executor.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFacebookSignIn(final FacebookDoSignInEvent ev){
        calls.signInWithFacebook(ev.facebookToken).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Posted for any HTTP response, including error status codes, so subscribers must
                // check the response's code and body themselves.
                bus.post(new FacebookSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // Reached only when no HTTP response arrives, for example a network error.
                bus.post(new FacebookSignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignIn(final SignInEvent ev){
        calls.signIn(ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // ev is captured by the callback to recover the username once the response
                // arrives.
                bus.post(new SignInResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInErrorEvent());
            }
        });
    }

    public interface Calls {
        /**
         * The username goes in the query string, while the password is sent as a form field in the
         * POST body.
         */
        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signIn(@Query("username") String username,
                                  @Field("password") String password);

        @GET("?action=facebook.signIn")
        Call<JsonResponse> signInWithFacebook(@Query("facebookToken") String facebookToken);
    }
}
