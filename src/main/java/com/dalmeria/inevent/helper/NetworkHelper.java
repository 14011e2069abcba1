/*
 * Creates one shared Retrofit instance on first use. getBaseUrl reads the system property and
 * falls back to DEFAULT_BASE_URL when it is unset or blank. The OkHttp interceptor rewrites the
 * scheme, host and port of every request to the current base URL, so changing the property later
 * redirects requests without rebuilding Retrofit. Responses are decoded by DataConverterFactory,
 * which unwraps the data envelope, and callbacks are posted to the main looper.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instance every service uses. The server address is the
 * system property "inevent.server", which each request follows.
 */
public class NetworkHelper {

    public static final String SERVER_PROPERTY = "inevent.server";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/api/";

    private static Retrofit retrofit;

    /**
     * Surrounding whitespace is trimmed, and a property holding only spaces counts as unset.
     */
    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            return DEFAULT_BASE_URL;
        }
        return url.trim();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls return that
     * same instance.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            Gson gson = new Gson();
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(new DataConverterFactory(gson))
                    // The services keep the calls made at their start: each request goes to the
                    // address set when it is sent
                    .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            // Only scheme, host and port are replaced, so the request keeps the
                            // path built from the base URL given at construction.
                            HttpUrl now = HttpUrl.parse(getBaseUrl());
                            return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                                    .scheme(now.scheme()).host(now.host()).port(now.port()).build()).build());
                        }
                    }).build())
                    // Answers on the main thread, as Retrofit does on an Android device
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Each callback is posted to the main looper, so subscribers can touch
                            // views directly.
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }

    /**
     * Gson converter that unwraps the {"data": [...]} envelope: the array for
     * List/array types, data[0] for anything else (null when data is empty).
     */
    static class DataConverterFactory extends Converter.Factory {

        private final Gson gson;
        private final GsonConverterFactory gsonFactory;

        DataConverterFactory(Gson gson) {
            this.gson = gson;
            this.gsonFactory = GsonConverterFactory.create(gson);
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The Gson adapter is for the whole declared type; with list false it reads a single
            // element instead of the array.
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new DataResponseConverter<>(adapter, isListType(type));
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Request bodies get no envelope and are written by the plain Gson converter.
            return gsonFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }

        private static boolean isListType(Type type) {
            // E.g. List<Person> or Person[] counts as a list; a plain Person does not.
            if (type instanceof GenericArrayType) {
                return true;
            }
            Class<?> raw = TypeToken.get(type).getRawType();
            return raw.isArray() || Collection.class.isAssignableFrom(raw);
        }
    }

    static class DataResponseConverter<T> implements Converter<ResponseBody, T> {

        private final TypeAdapter<T> adapter;
        private final boolean list;

        DataResponseConverter(TypeAdapter<T> adapter, boolean list) {
            this.adapter = adapter;
            this.list = list;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            try {
                String body = value.string();
                // An empty or blank body gives null rather than a parse error.
                if (body.trim().isEmpty()) {
                    return null;
                }
                // The envelope {"data": [...]}
                JsonArray data = new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("data");
                if (list) {
                    return adapter.fromJsonTree(data);
                }
                // E.g. data [] gives null; data with two elements returns only the first.
                return data.size() == 0 ? null : adapter.fromJsonTree(data.get(0));
            } catch (RuntimeException e) {
                throw new IOException("Unreadable response: " + e.getMessage(), e);
            } finally {
                // The body is closed on every path, including errors.
                value.close();
            }
        }
    }
}
