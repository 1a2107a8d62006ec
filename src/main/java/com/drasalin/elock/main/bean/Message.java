/*
 * Serializable bean for one push message, filled by MyFirebaseMessagingService and put into the
 * notification intent under "param"; its fields are public and also have plain getters and
 * setters.
 */
package com.drasalin.elock.main.bean;

import java.io.Serializable;

public class Message implements Serializable{
	
	public String from;
	public String title;
	public String content;
	public String devId;
	/**
	 * Boxed, so null means unset: timeDate comes from the ts key and stays null when that does not
	 * parse, and createDate is the receipt time in milliseconds.
	 */
	public Long timeDate;
	public Long createDate;
	public String type;
	
	public String getContent() {
		return content;
	}
	public Long getCreateDate() {
		return createDate;
	}
	public String getDevId() {
		return devId;
	}
	public String getFrom() {
		return from;
	}
	public Long getTimeDate() {
		return timeDate;
	}
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreateDate(Long createDate) {
		this.createDate = createDate;
	}
	public void setDevId(String devId) {
		this.devId = devId;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setTimeDate(Long timeDate) {
		this.timeDate = timeDate;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
