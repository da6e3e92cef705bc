/*
 * Holds one friend's name, phone, uuid, state, class name and sort letter as plain strings set
 * through setters. Nothing is checked, so any field stays null until it is set.
 */
package com.obnoria.rollcall.xview;

/**
 * One friend in the friend list, with the letter it is sorted under.
 */
public class SortModel {
	private String name;
	private String phone;
	private String uuid;
	private String state;
	private String clazzname;
	/**
	 * SortAdapter uses only its first character, while PinyinComparator compares the whole string.
	 */
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getClazzname() {
		return clazzname;
	}

	public void setClazzname(String clazzname) {
		this.clazzname = clazzname;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
