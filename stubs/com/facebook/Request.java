// Stand-in for com.facebook.Request (Facebook Android SDK 3.x): a graph request, sent to the
// replacement server's graph part (see GraphServer) with the session's access token.
// executeAsync runs it on a background thread and calls back on the main looper; executeAndWait
// runs it and calls back on the calling thread. A request for several objects at once (empty
// path with an "ids" parameter) is answered from the user's friend list (me/friends), keyed by id.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "facebook-request");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    /** The photo of an upload request: a file, or the bytes of a bitmap. */
    private File attachmentFile;
    private byte[] attachmentBytes;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath == null ? "" : graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted((GraphUser) response.getGraphObject(), response);
                }
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(usersOf(response), response);
                }
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
            throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
        request.attachmentFile = file;
        return request;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        request.attachmentBytes = bytes.toByteArray();
        return request;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * This returns nothing, whereas the SDK's executeAsync returns the RequestAsyncTask that runs
     * the request.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        });
    }

    public Response executeAndWait() {
        Response response = execute();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private Response execute() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            // Each value is sent as its String.valueOf text, whatever its type, whereas the SDK
            // sends a Bitmap or byte[] parameter of a POST as an attached file.
            if (value != null) {
                params.put(key, String.valueOf(value));
            }
        }
        Map<String, String> query = new LinkedHashMap<String, String>();
        String token = session != null ? session.getAccessToken() : null;
        if (token != null) {
            query.put("access_token", token);
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;

        try {
            if (path.isEmpty() && params.containsKey("ids") && httpMethod == HttpMethod.GET) {
                return friendsByIds(params.get("ids"), query);
            }
            GraphServer.Result result;
            if (httpMethod == HttpMethod.POST && (attachmentFile != null || attachmentBytes != null)) {
                String fileName = attachmentFile != null ? attachmentFile.getName() : "image.png";
                byte[] data = attachmentFile != null ? readFile(attachmentFile) : attachmentBytes;
                result = GraphServer.postMultipart(path, query, params, "source", fileName,
                        GraphServer.guessContentType(fileName), data);
            } else if (httpMethod == HttpMethod.POST) {
                result = GraphServer.postForm(path, query, params);
            } else {
                query.putAll(params);
                result = GraphServer.get(path, query);
            }
            return toResponse(result);
        } catch (IOException e) {
            return new Response(-1, null, new FacebookRequestError(-1, "IOException", String.valueOf(e.getMessage())));
        }
    }

    /** The user's friends among the given comma-separated ids, as one object keyed by id. */
    private static Response friendsByIds(String ids, Map<String, String> query) throws IOException {
        Response friends = toResponse(GraphServer.get("me/friends", query));
        if (friends.getError() != null) {
            return friends;
        }
        Set<String> wanted = new HashSet<String>();
        for (String id : Arrays.asList(ids.split(","))) {
            if (!id.trim().isEmpty()) {
                wanted.add(id.trim());
            }
        }
        JSONObject result = new JSONObject();
        try {
            for (GraphUser user : usersOf(friends)) {
                Object id = user.getProperty("id");
                // Ids that are not among the friends are left out of the result, whereas the SDK
                // sends the ids request to the graph itself.
                if (id != null && wanted.contains(String.valueOf(id))) {
                    result.put(String.valueOf(id), user.getInnerJSONObject());
                }
            }
        } catch (JSONException e) {
            return new Response(200, null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
        }
        return new Response(200, GraphObject.Factory.create(result), null);
    }

    private static List<GraphUser> usersOf(Response response) {
        if (response.getError() != null || response.getGraphObject() == null) {
            return null;
        }
        List<GraphUser> users = new ArrayList<GraphUser>();
        JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject user = data.optJSONObject(i);
                if (user != null) {
                    users.add((GraphUser) GraphObject.Factory.create(user));
                }
            }
        }
        return users;
    }

    static Response toResponse(GraphServer.Result result) {
        JSONObject json = null;
        try {
            json = new JSONObject(result.body);
        } catch (JSONException e) {
            // not a JSON object
        }
        if (result.isSuccess()) {
            // A 2xx body that is not a JSON object, such as true, becomes a ParseException error
            // here, whereas the SDK wraps such a value in a graph object under
            // FACEBOOK_NON_JSON_RESULT.
            if (json == null) {
                return new Response(result.status, null,
                        new FacebookRequestError(-1, "ParseException", "Not a JSON object: " + result.body));
            }
            return new Response(result.status, GraphObject.Factory.create(json), null);
        }
        JSONObject error = json != null ? json.optJSONObject("error") : null;
        if (error != null) {
            return new Response(result.status, null, new FacebookRequestError(error.optInt("code", result.status),
                    error.optString("type", ""), error.optString("message", "")));
        }
        return new Response(result.status, null, new FacebookRequestError(result.status, "HttpException", result.body));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
