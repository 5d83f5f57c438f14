package com.raltatro.http.request;

/**
 * Gson writes the byte array as a JSON array of numbers, not as a string.
 */
public class UploadPictureRequest extends Request {
	protected int pos;
	protected String contentType;
	protected byte[] picture;

	/**
	 * @param pos
	 * 				- picture position
	 * @param contentType 
	 * 				- content type (png,jpeg and etc.)
	 * @param picture
	 * 				- picture data
	 * */
	public UploadPictureRequest(int pos, String contentType, byte[] picture) {
		this.pos = pos;
		this.contentType = contentType;
		this.picture = picture;
	}	
}
