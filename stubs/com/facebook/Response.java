// Stand-in for com.facebook.Response (Facebook Android SDK 3.x): the answer to a graph request,
// either its JSON object or its error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final int httpStatus;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(int httpStatus, GraphObject graphObject, FacebookRequestError error) {
        this.httpStatus = httpStatus;
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + httpStatus + ", graphObject: "
                + (graphObject == null ? null : graphObject.getInnerJSONObject()) + ", error: " + error + "}";
    }
}
