/*
 * Fetches the logged-in user's friends through the Graph API and hands the result to every
 * registered listener. Each listener is cast to GetFacebookFriendsRequestListener. Both get
 * overloads return silently when the user is not logged in, and report a locally built
 * token-expired error when no session can be obtained. The one-argument overload also returns
 * silently when there are no listeners; the two-argument overload logs before returning in that
 * case. The one-argument form fetches the friends list asynchronously. The two-argument form
 * either fetches /me/friends or looks up the given ids, and it blocks until its callback has run.
 * Users are built with initUser from the same field list, and an error carrying the expired-token
 * code removes the active session before the listeners are told.
 */
package com.ixlatia.facebook.requests;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.ixlatia.facebook.FacebookEventNotifier;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.SessionManager;
import com.ixlatia.facebook.entities.FacebookError;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.GetFacebookFriendsRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This object encapsulates the logic to handle the request of the user's friends (Facebook Graph Request).
 */
public class GetFriendsRequest extends FacebookEventNotifier{
    
    private final static String TAG = GetFriendsRequest.class.getSimpleName();
    
    private final SessionManager _sessionManager;
    
    public GetFriendsRequest(final SessionManager sessionManager) {
        this._sessionManager = sessionManager;
    }


    /**
     * Returns the friends using Facebook Open Graph API, in the specified order.
     * @param fields the fields we care about
     */
    public void get(final List<String> fields) {

        // Nobody could receive the result, so no request is sent.
        if (_listeners.isEmpty()) {
            return;
        }

        if (!_sessionManager.isLoggedIn()) {
        	Log.i(FacebookManager.TAG, TAG + "User is not logged in");
            return;
        }

        Session session = _sessionManager.getOrBuildActiveSession();
        if (session == null) {
            // Reusing the expired-token code and type makes a missing session look to listeners
            // like an expired token.
            FacebookRequestError errorNull = new FacebookRequestError(FacebookError.ACCESS_TOKEN_EXPIRED_CODE, FacebookError.ACCESS_TOKEN_EXPIRED_TYPE, "Could not retrieve Facebook Session");
            for (FacebookEventListener listener : _listeners) {
                ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestFailed(errorNull);
            }
        }
        else {

            // Make request
            Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> graphUsers, Response response) {
                    if (response.getError() != null) {
                        Log.i(FacebookManager.TAG, TAG + " Request failed. Error: " + response.getError());

                        // The session is removed before the loop below, so any listener reacting
                        // to the failure runs after the removal.
                        if (response.getError().getErrorCode() == FacebookError.ACCESS_TOKEN_EXPIRED_CODE)
                            FacebookManager.getInstance().removeActiveSession();

                        for (FacebookEventListener listener : _listeners) {
                            ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestFailed(response.getError());
                        }

                    } else {

                        // processGraphResponse runs once per listener, so each listener receives
                        // its own freshly built list.
                        for (FacebookEventListener listener : _listeners) {
                            ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestSucceeded(processGraphResponse(graphUsers, fields));
                        }

                    }

                }
            });
            // The parameters are attached after the request is built and before executeAsync. The
            // field list is joined with ", ", so [id, name] is sent as "id, name".
            Bundle params = new Bundle();
            params.putString("fields", listOfFieldsToString(fields));

            request.setParameters(params);
            request.executeAsync();

        }
    }
    
    /**
     * Process the server response 
     * @param graphUsers a list of {@link com.facebook.model.GraphUser}
     */
    private static List<FacebookUser> processGraphResponse(final List<GraphUser> graphUsers, final List<String> fields) {
        
        // Builds one FacebookUser per GraphUser, in the response's order, each filled from the
        // same field list.
        List<FacebookUser> users = new ArrayList<FacebookUser>(graphUsers.size());
        for (GraphUser user : graphUsers) {
            FacebookUser fbUser = new FacebookUser();
            fbUser.initUser(user, fields);
            users.add(fbUser);
        }
        return users;
    }

    /**
     * Returns the friends with the given ids, or all the user's friends if no ids are given.
     * @param fields the fields we care about
     * @param friendsIds the ids of the user's friends to perform the query on
     */
    public void get(final List<String> fields, final String friendsIds) {
        
        if (_listeners.isEmpty()) {
            Log.i(FacebookManager.TAG, TAG + "No Listeners registered");
            return;
        }

        if (!_sessionManager.isLoggedIn()) {
        	Log.i(FacebookManager.TAG, TAG + "User is not logged in");
            return;
        }

        // An empty id string ends here with success and a null list, without sending a request. A
        // null id string instead means all friends.
        if (friendsIds != null && friendsIds.length() == 0){
            Log.i(FacebookManager.TAG, TAG + "Friends Ids is empty");
            for (FacebookEventListener listener : _listeners) {
                ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestSucceeded(null);
            }
            return;
        }

        Bundle params = new Bundle();
        params.putString("fields", listOfFieldsToString(fields));
        params.putString("ids", friendsIds);

        String component;
        
        // For null ids the bundle is dropped, so /me/friends is sent with neither fields nor the
        // null "ids" entry. With ids, the empty graph path plus the ids parameter asks for those
        // objects directly.
        if (friendsIds == null){
            component = "/me/friends";
            params = null;
        }
        else {
            component = "";
        }

        Session session = _sessionManager.getOrBuildActiveSession();
        if (session == null) {
            FacebookRequestError errorNull = new FacebookRequestError(FacebookError.ACCESS_TOKEN_EXPIRED_CODE, FacebookError.ACCESS_TOKEN_EXPIRED_TYPE, "Could not retrieve Facebook Session");
            for (FacebookEventListener listener : _listeners) {
                ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestFailed(errorNull);
            }
        }
        else {

            // Make request
            Request request = new Request(
                    session,
                    component,
                    params,
                    HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            /** handle the result  **/
                            if (response.getError() != null) {
                                Log.i(FacebookManager.TAG, TAG + "Request failed. Error: " + response.getError());

                                if (response.getError().getErrorCode() == FacebookError.ACCESS_TOKEN_EXPIRED_CODE)
                                    FacebookManager.getInstance().removeActiveSession();

                                for (FacebookEventListener listener : _listeners) {
                                    ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestFailed(response.getError());
                                }

                            } else {

                                Log.i(FacebookManager.TAG, TAG + "Request Completed, no error.");
                                // processFQLResponse runs once per listener, so each listener gets
                                // a separate list.
                                for (FacebookEventListener listener : _listeners) {
                                    ((GetFacebookFriendsRequestListener)listener).onGetFacebookFriendsRequestSucceeded(processFQLResponse(response, fields));
                                }

                            }
                        }
                    }
            );

            // executeAndWait blocks the calling thread until the response has been handled, so
            // listeners have been notified before get returns. This differs from the asynchronous
            // one-argument overload.
            request.executeAndWait();

        }
    }

    /**
     * Process the server response 
     * @param response a {@link com.facebook.Response}
     */
    private static List<FacebookUser> processFQLResponse(final Response response, final List<String> fields) {

        // Stays null when the response has no graph object, so listeners then receive null rather
        // than an empty list.
        List<FacebookUser> users = null;
        GraphObject resultGraphObject = response.getGraphObject();    
        
        if(resultGraphObject == null) {
            Log.i(FacebookManager.TAG, TAG + " resultGraphObject is null");
        } else {
            
            Log.i("KW", TAG + " resultGraphObject: "  + response.toString());
            
            // find users from response
            Map<String, Object> resultMap = resultGraphObject.asMap();
            
            if(resultMap == null)
                Log.i(FacebookManager.TAG, TAG + " resultMap is null");
            
            users = new ArrayList<FacebookUser>(resultMap.keySet().size());
            FacebookUser user;
            
            // Each top-level entry of the response map is taken as one user, and the users follow
            // the map's key order.
            for (String key : resultMap.keySet()) {

                Object jsonObj = resultMap.get(key);
                // The value is cast to JSONObject and wrapped as a GraphObject so that initUser
                // can read it like any other Graph user.
                resultGraphObject = GraphObject.Factory.create((JSONObject)jsonObj);
                
                user = new FacebookUser();            
                user.initUser(resultGraphObject, fields);
                users.add(user);
            }
        }
        
        return users;
    }

    /**
     * Joins the fields with ", ". An empty list gives "", and ["id", "name", "picture"] gives "id,
     * name, picture".
     */
    private static String listOfFieldsToString(final List<String> fields) {
        String fieldsStr;
        if (fields.size() == 0) {
            fieldsStr = "";
        }
        else {
            fieldsStr = fields.get(0);
            for (int i = 1; i < fields.size(); ++i)
                fieldsStr += ", " + fields.get(i);
        }
        return fieldsStr;
    }
}
