/*
 * Request body holding a picture position and the inherited token.
 */
package com.raltatro.http.request;

public class DeletePictureRequest extends Request {
	protected int pos;

	/**
	 * @param pos
	 * 				- picture position
	 * */
	public DeletePictureRequest(int pos) {
		this.pos = pos;
	}	
}
