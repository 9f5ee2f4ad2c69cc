package com.teldelin.bo;

/**
 * One category's setting for one age range: id is the category's ID in the category database, cp is
 * 1 when the category is blocked and 0 when it is allowed.
 */
public class WebFilterCommandCategoryBO {
	private String id;
	private Integer cp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getCp() {
		return cp;
	}

	public void setCp(Integer cp) {
		this.cp = cp;
	}
}
