package com.facebook;

/** Stand-in for the Facebook SDK (not served here): the token of a signed-in Facebook user. */
public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only kept in memory here, while the SDK also saves the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }
}
