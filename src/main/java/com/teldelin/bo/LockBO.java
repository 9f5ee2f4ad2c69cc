package com.teldelin.bo;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the lock table: a lock (type 1) or unlock (type 2) window from startTime to endTime
 * (epoch ms), repeating by pattern (-1 one-time, 0 default, 1 every day, 2 weekdays, 5..11 Monday
 * to Sunday). Status: 0 new, 1 armed, 2 running, 3 ended.
 */
@Getter
@Setter
public class LockBO {
	private Long id;
	private Integer type;
	private Integer pattern;
	private Long startTime;
	private Long endTime;
	private Long created;
	private int status;
}
