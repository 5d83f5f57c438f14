/*
 * offset and rows are primitives, so they always have a value, 0 by default; the filters are boxed
 * so that they can stay null.
 */
package com.raltatro.http.request;

/**
 * A page of the profile search; criteria left null are not sent.
 */
public class SearchProfilesRequest extends Request {

	/**
	 * Index of the page's first row. Example: offset 40 with rows 20 is the third page.
	 */
	private int offset;
	private int rows;
	/**
	 * setOnlineonly takes an int, so once set this field can't be set back to null.
	 */
	private Integer onlineonly;
	private String keyword;
	private Integer agefrom;
	private Integer ageto;
	private Integer ethnicity;
	private Double distance;

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setOnlineonly(int onlineonly) {
		this.onlineonly = onlineonly;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setAgefrom(Integer agefrom) {
		this.agefrom = agefrom;
	}

	public void setAgeto(Integer ageto) {
		this.ageto = ageto;
	}

	public void setEthnicity(Integer ethnicity) {
		this.ethnicity = ethnicity;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}
}
