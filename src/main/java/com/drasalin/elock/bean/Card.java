package com.drasalin.elock.bean;

import java.util.Objects;

/**
 * An access card of a lock, kept per lock in the GKLOCK_CARD_ prefs as JSON. Cards are the same
 * card when their numbers match; the newest comes first.
 */
public class Card implements Comparable<Card> {

	private String cardNo;
	private String username;
	private Long effectTime;
	private Long createTime;

	public Card() {
	}

	public Card(String cardNo, String username, Long effectTime, Long createTime) {
		this.cardNo = cardNo;
		this.username = username;
		this.effectTime = effectTime;
		this.createTime = createTime;
	}

	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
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
		return o instanceof Card && Objects.equals(cardNo, ((Card) o).cardNo);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(cardNo);
	}

	@Override
	public int compareTo(Card o) {
		return Long.compare(o.createTime, createTime);
	}
}
