/*
 * Groups an ordered list of streams under a tab name; findStreamByList returns the index of the
 * first stream whose listName equals the argument, or -1.
 */
package com.torledex.droid.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Tab implements Serializable {

	private static final long serialVersionUID = 1l;
	private static final String TAG = "Hoot Tab";
	
	public String name;
	public ArrayList<Stream> streams;
	
	public Tab(String newName) {
		name = newName;
		streams = new ArrayList<Stream>();
	}
	
	public int findStreamByList(String listName) {
		for (int i=0; i<streams.size(); i++) {
			if (streams.get(i).listName.equals(listName))
				return(i);
		}
		
		return(-1);
	}
	
}
