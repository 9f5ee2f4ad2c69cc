package com.teldelin.bo;

import lombok.Getter;
import lombok.Setter;

/**
 * One browser log row: a visit, a download or a blocked page in the safe browser. beginAt is in
 * milliseconds and totalTime in seconds; the upload sends accessUrl and beginAt.
 */
@Getter
@Setter
public class BrowserLogBO {
	private String accessUrl;
	private long beginAt;
	private int totalTime;
	private String siteName;
	private String domainName;
	private boolean blockedUrl;
}
