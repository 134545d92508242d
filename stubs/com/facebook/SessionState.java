// Stand-in for com.facebook.SessionState (Facebook Android SDK 3.x): the states a Session goes
// through.
package com.facebook;

public enum SessionState {
    CREATED(Category.CREATED),
    CREATED_TOKEN_LOADED(Category.CREATED),
    OPENING(Category.CREATED),
    OPENED(Category.OPENED),
    OPENED_TOKEN_UPDATED(Category.OPENED),
    CLOSED_LOGIN_FAILED(Category.CLOSED),
    CLOSED(Category.CLOSED);

    private enum Category { CREATED, OPENED, CLOSED }

    private final Category category;

    SessionState(Category category) {
        this.category = category;
    }

    public boolean isOpened() {
        return category == Category.OPENED;
    }

    public boolean isClosed() {
        return category == Category.CLOSED;
    }
}
