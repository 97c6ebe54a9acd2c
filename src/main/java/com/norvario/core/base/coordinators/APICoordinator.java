package com.norvario.core.base.coordinators;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.models.AudioVideoFileData;
import com.norvario.core.models.DigestObject;
import com.norvario.core.transactions.ReturnDelegate;

import java.io.IOException;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The app's HTTP access. Every request goes through one client; when the system property
 * "norvario.server" holds a base URL, requests go to that scheme, host and port instead, with
 * their paths kept.
 */
public class APICoordinator {
    public static final String SERVER_SETTING = "norvario.server";
    /**
     * One static client, also used by Coil. Its interceptor passes every request through redirect.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
            .build();
    private final CoordinatorActivity act;

    public APICoordinator(CoordinatorActivity act) {
        this.act = act;
    }

    /**
     * Posts the form to url + path; the response text goes to receive, a failure to error, both on
     * the UI thread.
     */
    @SafeVarargs
    public final void POST(String url, String path, ReturnDelegate<String> delegate, Pair<String, String>... form) {
        FormBody.Builder body = new FormBody.Builder();
        for (Pair<String, String> field : form)
            body.add(field.first, field.second == null ? "" : field.second);
        // url and path are joined as-is, so exactly one of them must supply the slash between
        // them.
        send(new Request.Builder().url(url + path).post(body.build()).build(), delegate);
    }

    /**
     * Gets url; the response text goes to receive, a failure to error, both on the UI thread.
     */
    public void GET(String url, ReturnDelegate<String> delegate) {
        send(new Request.Builder().url(url).build(), delegate);
    }

    private void send(Request request, ReturnDelegate<String> delegate) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The message handed to error may be null.
                act.runOnUiThread(() -> delegate.error(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read fully on the network thread, for failed responses too, before
                // the hop to the UI thread.
                String text = response.body().string();
                if (response.isSuccessful())
                    act.runOnUiThread(() -> delegate.receive(text));
                else
                    act.runOnUiThread(() -> delegate.error("HTTP " + response.code() + ": " + text));
            }
        });
    }

    private static Request redirect(Request request) {
        return request.newBuilder().url(redirect(request.url())).build();
    }

    /**
     * The url as the setting sends it: on the configured base when there is one.
     */
    public static HttpUrl redirect(HttpUrl url) {
        // Read on every request, so a changed setting applies without rebuilding the client.
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.isEmpty())
            return url;
        // A malformed setting makes HttpUrl.get throw IllegalArgumentException.
        HttpUrl base = HttpUrl.get(server);
        // Only scheme, host and port are replaced; the path and query are kept, and any path in
        // the setting is ignored. A setting without a port gets its scheme's default, such as 443
        // for https.
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public interface API {
        @GET
        Observable<List<DigestObject>> getDigestFeed(@Url String end);

        @GET
        Observable<List<AudioVideoFileData>> getPlaylistFeed(@Url String end);
    }
}
