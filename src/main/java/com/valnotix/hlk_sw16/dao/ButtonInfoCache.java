/*
 * Holds one relay's stored name with its relay id and the device uid; Serializable, so it can ride
 * in an Intent extra.
 */
package com.valnotix.hlk_sw16.dao;

import java.io.Serializable;

/** 一个继电器的名称，按设备uid保存 */
public class ButtonInfoCache implements Serializable {

	int id;
	String name;
	String uid;

	public ButtonInfoCache(int id, String name, String uid) {
		this.id = id;
		this.name = name;
		this.uid = uid;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
