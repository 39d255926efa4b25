package com.ixrevo.sdk;

/**
 * What the SDK tells the game: login, verified payment and errors.
 */
public interface LibListener {

    void onLoginSuccessful(String accountID, String accessToken);

    void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox);

    void onError(int errorCode, String errorMessage);
}
