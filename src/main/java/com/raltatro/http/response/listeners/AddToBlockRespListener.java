/*
 * onSuccess is empty; every status check comes from StatusRespListener.
 */
package com.raltatro.http.response.listeners;

/**
 * The screen has already changed its icon; only a failure is reported.
 */
public class AddToBlockRespListener extends StatusRespListener {

	@Override
	protected void onSuccess() {
	}
}
