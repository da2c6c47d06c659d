/*
 * Callback contract for an operation's start, its error, and its result.
 */
package com.draberen.common.accounts;

public interface OptionListener {
	public void onStart(String method);
	public void onError(String errResult);
	public void onSuccess(String result);
}
