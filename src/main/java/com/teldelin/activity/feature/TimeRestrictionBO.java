/*
 * Holds one day-pattern entry of a time restriction: group and subgroup names, start and end times
 * as milliseconds from midnight, a pattern code, a status, a sequence shared by the entries of one
 * schedule with a number within it, and a minute value. It is Serializable so the setting activity
 * can send it as an Intent extra, and toJsonString writes all fields into one JSON object.
 */
package com.teldelin.activity.feature;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRestrictionBO implements Serializable {

  public static final long serialVersionUID = 0L;
  private String groupName;
  private Long startTime;
  private Long endTime;
  /**
   * Day code read by TimeRestrictionUtil.describeDays; the setting activity's add stores one entry
   * per checked code.
   */
  private Integer pattern;
  private Integer status;
  private String subGroupName;
  private Integer subGroup;
  private Integer sequence;
  private Integer sequenceNo;
  private Integer min;

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getGroupName() {
    return this.groupName;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  /**
   * startTime and endTime are unboxed, so both must be set before calling; sequence and sequenceNo
   * are written under the keys subGroupSequence and subGroupSequenceNo.
   */
  public String toJsonString() throws JSONException {
    JSONObject jsonObj = new JSONObject();
    jsonObj.put("groupName", this.groupName);
    jsonObj.put("subGroupName", this.subGroupName);
    jsonObj.put("startTime", this.startTime.longValue());
    jsonObj.put("endTime", this.endTime.longValue());
    jsonObj.put("pattern", this.pattern);
    jsonObj.put("status", this.status);
    jsonObj.put("subGroup", this.subGroup);
    jsonObj.put("subGroupSequence", this.sequence);
    jsonObj.put("subGroupSequenceNo", this.sequenceNo);
    jsonObj.put("min", this.min);
    return jsonObj.toString();
  }

  public Integer getPattern() {
    return pattern;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Integer getStatus() {
    return status;
  }

  public Integer getSubGroup() {
    return subGroup;
  }

  public String getSubGroupName() {
    return subGroupName;
  }

  public Integer getSequence() {
    return sequence;
  }

  public Integer getSequenceNo() {
    return sequenceNo;
  }

  public Long getEndTime() {
    return endTime;
  }

  public void setSubGroupName(String subGroupName) {
    this.subGroupName = subGroupName;
  }

  public Integer getMin() {
    return min;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
  }

  public void setSequenceNo(Integer sequenceNo) {
    this.sequenceNo = sequenceNo;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public void setMin(Integer min) {
    this.min = min;
  }

  public void setPattern(Integer pattern) {
    this.pattern = pattern;
  }

  public void setSubGroup(Integer subGroup) {
    this.subGroup = subGroup;
  }

}
