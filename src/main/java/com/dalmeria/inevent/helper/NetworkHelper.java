package com.dalmeria.inevent.helper;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instance every service uses. The server address is the
 * system property "inevent.server"; the instance is rebuilt when it changes.
 */
public class NetworkHelper {

    public static final String SERVER_PROPERTY = "inevent.server";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/api/";

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            return DEFAULT_BASE_URL;
        }
        return url.trim();
    }

    public static synchronized Retrofit getRetrofit() {
        String baseUrl = getBaseUrl();
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            Gson gson = new Gson();
            retrofit = new Retrofit.Builder()
                    .baseUrl(withTrailingSlash(baseUrl))
                    .addConverterFactory(new DataConverterFactory(gson))
                    // The services keep the calls made at their start: each request goes to the
                    // address set when it is sent
                    .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                        HttpUrl now = HttpUrl.parse(withTrailingSlash(getBaseUrl()));
                        return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                                .scheme(now.scheme()).host(now.host()).port(now.port()).build()).build());
                    }).build())
                    // Answers on the main thread, as Retrofit does on an Android device
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }

    // Retrofit wants a base URL whose path ends with "/"
    private static String withTrailingSlash(String url) {
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        int schemeEnd = url.indexOf("://");
        String path = schemeEnd >= 0 ? url.substring(schemeEnd + 3) : url;
        if (path.indexOf('/') >= 0 && !url.endsWith("/")) {
            return url + "/";
        }
        return url;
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
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new DataResponseConverter<>(adapter, isListType(type));
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            return gsonFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }

        private static boolean isListType(Type type) {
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
                if (body.trim().isEmpty()) {
                    return null;
                }
                JsonElement root = new JsonParser().parse(body);

                // The envelope; a bare array or object is taken as the data itself
                JsonElement data = root;
                if (root.isJsonObject() && root.getAsJsonObject().has("data")) {
                    data = root.getAsJsonObject().get("data");
                }
                if (data == null || data.isJsonNull()) {
                    return null;
                }

                if (list) {
                    if (!data.isJsonArray()) {
                        JsonArray single = new JsonArray();
                        single.add(data);
                        data = single;
                    }
                    return adapter.fromJsonTree(data);
                }

                if (data.isJsonArray()) {
                    JsonArray array = data.getAsJsonArray();
                    if (array.size() == 0) {
                        return null;
                    }
                    data = array.get(0);
                }
                return adapter.fromJsonTree(data);
            } catch (RuntimeException e) {
                throw new IOException("Unreadable response: " + e.getMessage(), e);
            } finally {
                value.close();
            }
        }
    }
}
