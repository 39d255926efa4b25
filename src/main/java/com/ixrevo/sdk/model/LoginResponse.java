/*
 * Holds a login reply that Gson fills by matching each field's SerializedName key to the JSON. It
 * carries an error code, a message, a raw token string and an expiry string, and each of these has
 * its own getter and setter.
 */
package com.ixrevo.sdk.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse{

	@SerializedName("error")
	private int error;
	@SerializedName("message")
	private String message;
	@SerializedName("maccess_token")
	private String accessTokenValue;
	@SerializedName("token_expire")
	private String tokenExpire;

	public int getError(){
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getMessage(){
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Builds a new MAccessToken from the current token and expiry fields on every call, so values
	 * changed through the setters show up in later calls.
	 */
	public MAccessToken getAccessToken(){
		return new MAccessToken(accessTokenValue, tokenExpire);
	}

	public String getAccessTokenValue() {
		return accessTokenValue;
	}

	public void setAccessTokenValue(String accessTokenValue) {
		this.accessTokenValue = accessTokenValue;
	}

	public String getTokenExpire() {
		return tokenExpire;
	}

	public void setTokenExpire(String tokenExpire) {
		this.tokenExpire = tokenExpire;
	}
}
