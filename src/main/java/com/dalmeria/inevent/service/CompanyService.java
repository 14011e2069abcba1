/*
 * Fetches the company tool configuration for the single Constants.COMPANY_ID and hands the whole
 * Retrofit response on to be saved. The constructor creates a CompanyTool and registers it on the
 * same bus, while the service itself has to be registered by its caller. onLoadCompanyTool posts
 * CompanyToolSaveEvent with the response and the requester's context, or CompanyErrorEvent when
 * the network call fails.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Essa classe tem métodos que fazem requisições ao servidor InEvent
 */
public class CompanyService {

    private Calls calls;
    private EventBus bus;
    private CompanyTool companyTool;

    public CompanyService(EventBus bus){
        this.bus = bus;
        calls = NetworkHelper.getRetrofit().create(Calls.class);

        companyTool = new CompanyTool();
        this.bus.register(companyTool);
    }

    @Subscribe
    public void onLoadCompanyTool(final LoadCompanyToolEvent ev){
        calls.getCompanyTool().enqueue(new Callback<CompanyTool>() {
            @Override
            public void onResponse(Call<CompanyTool> call, Response<CompanyTool> response) {
                // A 401 is reported, and the save event still follows, with a null body in its
                // response.
                if (response.code() == 401){
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // The whole Response is passed, not just its body, so the receiver can check the
                // status itself; ev.context travels along unchanged.
                bus.post(new CompanyToolSaveEvent(response,ev.context));
            }

            @Override
            public void onFailure(Call<CompanyTool> call, Throwable t) {
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }

    // ----------------- Interface --------------------------

    public interface Calls{
        /**
         * Annotation values must be compile-time constants, so every call asks for this one
         * company.
         */
        @GET("?action=company.tool.get&companyID=" + Constants.COMPANY_ID)
        Call<CompanyTool> getCompanyTool();
    }

    // ----------------- Events -----------------------------

    public static class LoadCompanyToolEvent{
        public Context context;

        public LoadCompanyToolEvent(Context context) {
            this.context = context;
        }
    }

    public static class CompanyToolSaveEvent{
        public Response<CompanyTool> response = null;
        public Context context = null;

        public CompanyToolSaveEvent(Response<CompanyTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class CompanyToolLoadedEvent{}

    public static class CompanyErrorEvent{
        public Throwable throwable = null;

        public CompanyErrorEvent(Throwable throwable){
            this.throwable = throwable;
        }
    }
}
