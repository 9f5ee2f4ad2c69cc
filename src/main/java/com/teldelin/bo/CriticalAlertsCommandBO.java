/*
 * Holds on/off settings for nine alert categories, each kept as three separate booleans: a general
 * flag plus an inbound flag and an outbound flag. Every flag starts false because Java
 * zero-initialises boolean fields, so a newly built instance reports every alert off until a
 * setter runs. Each getter returns its field as stored and each setter overwrites it without
 * checks, so no rule links a category's inbound or outbound flag to its general flag. With only
 * primitive fields, default Java serialization writes all 27 flags.
 */
package com.teldelin.bo;

import java.io.Serializable;

public class CriticalAlertsCommandBO implements Serializable {
	/**
	 * Bullying group; here and in each group below, the first field is the general flag and the
	 * next two are the inbound and outbound flags, stored independently of one another.
	 */
	private boolean bullyingAlertEnabled;
	private boolean bullyingAlertInboundEnabled;
	private boolean bullyingAlertOutboundEnabled;

	/**
	 * Depression flags; setting the inbound or outbound flag true leaves the general flag
	 * unchanged, and clearing the general flag leaves the other two as they were.
	 */
	private boolean depressionAlertEnabled;
	private boolean depressionAlertInboundEnabled;
	private boolean depressionAlertOutboundEnabled;

	/**
	 * Drug abuse flags. For example, calling setDrugAbuseAlertInboundEnabled(true) on a new
	 * instance makes isDrugAbuseAlertInboundEnabled() return true, while isDrugAbuseAlertEnabled()
	 * and isDrugAbuseAlertOutboundEnabled() still return false.
	 */
	private boolean drugAbuseAlertEnabled;
	private boolean drugAbuseAlertInboundEnabled;
	private boolean drugAbuseAlertOutboundEnabled;

	/**
	 * Love talk flags, false until their setters are called.
	 */
	private boolean loveTalkAlertEnabled;
	private boolean loveTalkAlertInboundEnabled;
	private boolean loveTalkAlertOutboundEnabled;

	/**
	 * Pregnancy flags; same three-flag layout as the other categories.
	 */
	private boolean pregnancyAlertEnabled;
	private boolean pregnancyAlertInboundEnabled;
	private boolean pregnancyAlertOutboundEnabled;

	/**
	 * Profanity flags, each read and written only through its own getter and setter pair.
	 */
	private boolean profanityAlertEnabled;
	private boolean profanityAlertInboundEnabled;
	private boolean profanityAlertOutboundEnabled;

	/**
	 * Sex talk flags; no method sets the three together, so a caller must make three calls.
	 */
	private boolean sexTalkAlertEnabled;
	private boolean sexTalkAlertInboundEnabled;
	private boolean sexTalkAlertOutboundEnabled;

	/**
	 * Suicide flags, defaulting to false like every other field in the class.
	 */
	private boolean suicideAlertEnabled;
	private boolean suicideAlertInboundEnabled;
	private boolean suicideAlertOutboundEnabled;

	/**
	 * Violence flags, the last of the nine categories.
	 */
	private boolean violenceAlertEnabled;
	private boolean violenceAlertInboundEnabled;
	private boolean violenceAlertOutboundEnabled;

	/**
	 * Getters compute nothing and return the field directly; the is-prefix follows the JavaBeans
	 * naming rule for boolean properties, so property-based tools can pair each getter with the
	 * matching setter.
	 */
	public boolean isBullyingAlertEnabled() {
		return bullyingAlertEnabled;
	}

	public boolean isBullyingAlertInboundEnabled() {
		return bullyingAlertInboundEnabled;
	}

	public boolean isBullyingAlertOutboundEnabled() {
		return bullyingAlertOutboundEnabled;
	}

	public boolean isDepressionAlertEnabled() {
		return depressionAlertEnabled;
	}

	public boolean isDepressionAlertInboundEnabled() {
		return depressionAlertInboundEnabled;
	}

	public boolean isDepressionAlertOutboundEnabled() {
		return depressionAlertOutboundEnabled;
	}

	public boolean isDrugAbuseAlertEnabled() {
		return drugAbuseAlertEnabled;
	}

	public boolean isDrugAbuseAlertInboundEnabled() {
		return drugAbuseAlertInboundEnabled;
	}

	public boolean isDrugAbuseAlertOutboundEnabled() {
		return drugAbuseAlertOutboundEnabled;
	}

	public boolean isLoveTalkAlertEnabled() {
		return loveTalkAlertEnabled;
	}

	public boolean isLoveTalkAlertInboundEnabled() {
		return loveTalkAlertInboundEnabled;
	}

	public boolean isLoveTalkAlertOutboundEnabled() {
		return loveTalkAlertOutboundEnabled;
	}

	/**
	 * Reads only the general pregnancy flag; the inbound and outbound pregnancy flags have their
	 * own getters and are not combined with this one.
	 */
	public boolean isPregnancyAlertEnabled() {
		return pregnancyAlertEnabled;
	}

	public boolean isPregnancyAlertInboundEnabled() {
		return pregnancyAlertInboundEnabled;
	}

	public boolean isPregnancyAlertOutboundEnabled() {
		return pregnancyAlertOutboundEnabled;
	}

	public boolean isProfanityAlertEnabled() {
		return profanityAlertEnabled;
	}

	public boolean isProfanityAlertInboundEnabled() {
		return profanityAlertInboundEnabled;
	}

	public boolean isProfanityAlertOutboundEnabled() {
		return profanityAlertOutboundEnabled;
	}

	public boolean isSexTalkAlertEnabled() {
		return sexTalkAlertEnabled;
	}

	public boolean isSexTalkAlertInboundEnabled() {
		return sexTalkAlertInboundEnabled;
	}

	public boolean isSexTalkAlertOutboundEnabled() {
		return sexTalkAlertOutboundEnabled;
	}

	public boolean isSuicideAlertEnabled() {
		return suicideAlertEnabled;
	}

	public boolean isSuicideAlertInboundEnabled() {
		return suicideAlertInboundEnabled;
	}

	public boolean isSuicideAlertOutboundEnabled() {
		return suicideAlertOutboundEnabled;
	}

	public boolean isViolenceAlertEnabled() {
		return violenceAlertEnabled;
	}

	public boolean isViolenceAlertInboundEnabled() {
		return violenceAlertInboundEnabled;
	}

	public boolean isViolenceAlertOutboundEnabled() {
		return violenceAlertOutboundEnabled;
	}

	/**
	 * Setters assign the argument as given, with no side effects on other fields; calling one
	 * twice with the same value changes nothing.
	 */
	public void setBullyingAlertEnabled(boolean bullyingAlertEnabled) {
		this.bullyingAlertEnabled = bullyingAlertEnabled;
	}

	public void setBullyingAlertInboundEnabled(boolean bullyingAlertInboundEnabled) {
		this.bullyingAlertInboundEnabled = bullyingAlertInboundEnabled;
	}

	public void setBullyingAlertOutboundEnabled(boolean bullyingAlertOutboundEnabled) {
		this.bullyingAlertOutboundEnabled = bullyingAlertOutboundEnabled;
	}

	public void setDepressionAlertEnabled(boolean depressionAlertEnabled) {
		this.depressionAlertEnabled = depressionAlertEnabled;
	}

	public void setDepressionAlertInboundEnabled(boolean depressionAlertInboundEnabled) {
		this.depressionAlertInboundEnabled = depressionAlertInboundEnabled;
	}

	public void setDepressionAlertOutboundEnabled(boolean depressionAlertOutboundEnabled) {
		this.depressionAlertOutboundEnabled = depressionAlertOutboundEnabled;
	}

	public void setDrugAbuseAlertEnabled(boolean drugAbuseAlertEnabled) {
		this.drugAbuseAlertEnabled = drugAbuseAlertEnabled;
	}

	public void setDrugAbuseAlertInboundEnabled(boolean drugAbuseAlertInboundEnabled) {
		this.drugAbuseAlertInboundEnabled = drugAbuseAlertInboundEnabled;
	}

	public void setDrugAbuseAlertOutboundEnabled(boolean drugAbuseAlertOutboundEnabled) {
		this.drugAbuseAlertOutboundEnabled = drugAbuseAlertOutboundEnabled;
	}

	public void setLoveTalkAlertEnabled(boolean loveTalkAlertEnabled) {
		this.loveTalkAlertEnabled = loveTalkAlertEnabled;
	}

	public void setLoveTalkAlertInboundEnabled(boolean loveTalkAlertInboundEnabled) {
		this.loveTalkAlertInboundEnabled = loveTalkAlertInboundEnabled;
	}

	public void setLoveTalkAlertOutboundEnabled(boolean loveTalkAlertOutboundEnabled) {
		this.loveTalkAlertOutboundEnabled = loveTalkAlertOutboundEnabled;
	}

	/**
	 * Writes only the general pregnancy flag, leaving both direction flags of that category
	 * untouched.
	 */
	public void setPregnancyAlertEnabled(boolean pregnancyAlertEnabled) {
		this.pregnancyAlertEnabled = pregnancyAlertEnabled;
	}

	public void setPregnancyAlertInboundEnabled(boolean pregnancyAlertInboundEnabled) {
		this.pregnancyAlertInboundEnabled = pregnancyAlertInboundEnabled;
	}

	public void setPregnancyAlertOutboundEnabled(boolean pregnancyAlertOutboundEnabled) {
		this.pregnancyAlertOutboundEnabled = pregnancyAlertOutboundEnabled;
	}

	public void setProfanityAlertEnabled(boolean profanityAlertEnabled) {
		this.profanityAlertEnabled = profanityAlertEnabled;
	}

	public void setProfanityAlertInboundEnabled(boolean profanityAlertInboundEnabled) {
		this.profanityAlertInboundEnabled = profanityAlertInboundEnabled;
	}

	public void setProfanityAlertOutboundEnabled(boolean profanityAlertOutboundEnabled) {
		this.profanityAlertOutboundEnabled = profanityAlertOutboundEnabled;
	}

	public void setSexTalkAlertEnabled(boolean sexTalkAlertEnabled) {
		this.sexTalkAlertEnabled = sexTalkAlertEnabled;
	}

	public void setSexTalkAlertInboundEnabled(boolean sexTalkAlertInboundEnabled) {
		this.sexTalkAlertInboundEnabled = sexTalkAlertInboundEnabled;
	}

	public void setSexTalkAlertOutboundEnabled(boolean sexTalkAlertOutboundEnabled) {
		this.sexTalkAlertOutboundEnabled = sexTalkAlertOutboundEnabled;
	}

	public void setSuicideAlertEnabled(boolean suicideAlertEnabled) {
		this.suicideAlertEnabled = suicideAlertEnabled;
	}

	public void setSuicideAlertInboundEnabled(boolean suicideAlertInboundEnabled) {
		this.suicideAlertInboundEnabled = suicideAlertInboundEnabled;
	}

	public void setSuicideAlertOutboundEnabled(boolean suicideAlertOutboundEnabled) {
		this.suicideAlertOutboundEnabled = suicideAlertOutboundEnabled;
	}

	public void setViolenceAlertEnabled(boolean violenceAlertEnabled) {
		this.violenceAlertEnabled = violenceAlertEnabled;
	}

	public void setViolenceAlertInboundEnabled(boolean violenceAlertInboundEnabled) {
		this.violenceAlertInboundEnabled = violenceAlertInboundEnabled;
	}

	/**
	 * Final setter; since no method loops over the categories, a new category needs its own three
	 * fields, three getters and three setters written in this same pattern.
	 */
	public void setViolenceAlertOutboundEnabled(boolean violenceAlertOutboundEnabled) {
		this.violenceAlertOutboundEnabled = violenceAlertOutboundEnabled;
	}

}
