/*
 * Serializable holder for a list of URL-to-category records, with a storage key and a time-to-live
 * for that list.
 */
package com.teldelin.activity.feature.webfilter;

import android.text.format.DateUtils;

import com.teldelin.bo.UrlToCategoryBO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UrlToCategoryMappings implements Serializable {
	private List<UrlToCategoryBO> mappings = new ArrayList<UrlToCategoryBO>();
	
	public static String URL_TO_CATEGORY_MAPPING_KEY = "URL_TO_CATEGORY_MAPPING_KEY";
	/**
	 * Thirty days: 30 × 86,400,000 ms = 2,592,000,000 ms.
	 */
	public static long URL_TO_CATEGORY_MAPPING_TTL = DateUtils.DAY_IN_MILLIS * 30;

	public List<UrlToCategoryBO> getMappings() {
		return mappings;
	}

	public void setMappings(List<UrlToCategoryBO> mappings) {
		this.mappings = mappings;
	}
}
