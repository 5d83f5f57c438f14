/*
 * Success does nothing, so StatusRespListener only reports failures, as toasts.
 */
package com.raltatro.http.response.listeners;

/**
 * The screen has already changed its icon; only a failure is reported.
 */
public class DeleteFromBlockRespListener extends StatusRespListener {

	@Override
	protected void onSuccess() {
	}
}
