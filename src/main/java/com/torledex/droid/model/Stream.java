/*
 * Refers to a message list by its persisted name, loading the list itself lazily through
 * MessageList.byIdstr and dropping it on rename.
 */
package com.torledex.droid.model;

import java.io.Serializable;

public class Stream implements Serializable {

	private static final long serialVersionUID = 1l;
	private static final String TAG = "Hoot Stream";
	
	public String listName;
	public boolean notify;
	
	/**
	 * Transient, so null after deserialization until list() resolves it.
	 */
	transient MessageList list = null;
	
	public Stream(MessageList newList) {
		listName = newList.idstr();
		list = newList;
		notify = false;
	}
	
	public Stream(String newList) {
		listName = newList;
		list = null;
		notify = false;
	}
	
	public MessageList list() {
		if (list == null) {
			list = MessageList.byIdstr(listName);
		}
		return(list);
	}
	
	public void changeList(String newList) {
		list = null;
		listName = newList;
	}
	
	public String listAccountIdstr() {
		// Names split on at most two dashes into account, type and params, so "7-search-a-b" gives
		// params "a-b"; a name with fewer parts throws.
		String[] components = listName.split("-", 3);
		return(components[0]);
	}
	
	public String listType() {
		String[] components = listName.split("-", 3);
		return(components[1]);
	}
	
	public String listParams() {
		String[] components = listName.split("-", 3);
		return(components[2]);
	}
	
	public String iconUrl() {
		if (list() != null)
			return(list().iconUrl());
		
		return(null);
	}
	
}
