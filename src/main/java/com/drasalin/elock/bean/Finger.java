package com.drasalin.elock.bean;

import java.util.Objects;

/**
 * A fingerprint enrolled on a lock, kept per lock in the GKLOCK_FINGERPRINT_ prefs as JSON.
 * Fingers are the same finger when their numbers match; the newest comes first.
 */
public class Finger implements Comparable<Finger> {

	private Integer fingerNo;
	private String username;
	private Long effectTime;
	private Long createTime;

	public Finger() {
	}

	public Finger(Integer fingerNo, String username, Long effectTime, Long createTime) {
		this.fingerNo = fingerNo;
		this.username = username;
		this.effectTime = effectTime;
		this.createTime = createTime;
	}

	public Integer getFingerNo() {
		return fingerNo;
	}
	public void setFingerNo(Integer fingerNo) {
		this.fingerNo = fingerNo;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public Long getEffectTime() {
		return effectTime;
	}
	public void setEffectTime(Long effectTime) {
		this.effectTime = effectTime;
	}
	public Long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Finger && Objects.equals(fingerNo, ((Finger) o).fingerNo);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fingerNo);
	}

	@Override
	public int compareTo(Finger o) {
		return Long.compare(o.createTime, createTime);
	}
}
