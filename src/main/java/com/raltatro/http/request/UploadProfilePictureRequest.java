package com.raltatro.http.request;

/**
 * picture is a String here, so image bytes must be text-encoded before construction.
 */
public class UploadProfilePictureRequest extends Request {
	public int pos;
	public String contentType;
	public String picture;

	/**
	 * @param pos
	 * 				- picture position
	 * @param contentType 
	 * 				- content type (png,jpeg and etc.)
	 * @param picture
	 * 				- picture data
	 * */
	public UploadProfilePictureRequest(int pos, String contentType, String picture) {
		this.pos = pos;
		this.contentType = contentType;
		this.picture = picture;
	}
}
