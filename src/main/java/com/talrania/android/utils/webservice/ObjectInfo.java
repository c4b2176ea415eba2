/*
 * Base for JSON-backed objects identified by an address and carrying a display name. equals,
 * hashCode and toString use the address alone, so two objects with the same address but different
 * names are equal.
 */
package com.talrania.android.utils.webservice;

import com.talrania.android.utils.common.StringUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * object info stub holding the object address and name
 * 
 * 
 */
public abstract class ObjectInfo implements Serializable {

	private String address = null;

	private String name = null;

	protected ObjectInfo() {
	}

	/**
	 * populates from json
	 * 
	 * @param json
	 */
	protected static ObjectInfo populateFromJson(ObjectInfo object, JSONObject json) {
		// Fills object from "objaddress" and "objname", with the name defaulting to the address.
		// It returns null and leaves object untouched when json is null or the address is missing
		// or empty; for example {"objname":"n"} gives null.
		String address = null;
		String name = null;
		if (json != null) {
			address = json.optString("objaddress", null);
			name = json.optString("objname", address);
		}

		if (StringUtils.isNullOrEmpty(address)) {
			return null;
		}

		object.setAddress(address);
		object.setName(name);
		return object;
	}

	/**
	 * gets the object address (mandatory)
	 * 
	 * @return object address
	 */
	public String getAddress() {
		return address;
	}

	protected void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof ObjectInfo && ((ObjectInfo) obj).address.equals(address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address;
	}

}
