/*
 * Deserializes a session info XML reply: required SID, Challenge and BlockTime elements, whose
 * names match the field names exactly, and an optional Rights element that stays null when
 * missing. RightList gathers every inline Name and Access entry into two separate string lists.
 */
package com.tk.android.fbsmart.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SessionInfo {

	@Element
	private String SID;
	@Element
	private String Challenge;
	@Element
	private int BlockTime;
	@Element(required = false)
	private RightList Rights;

	@Override
	public String toString() {
		return "SessionInfo{" + "SID='" + SID + '\'' + ", Challenge='" + Challenge + '\'' + ", BlockTime=" + BlockTime + '}';
	}
	
	public int getBlockTime() {
		return BlockTime;
	}

	public String getChallenge() {
		return Challenge;
	}

	public RightList getRights() {
		return Rights;
	}

	public String getSID() {
		return SID;
	}

	@Root(strict = false)
	public static class RightList {
		/**
		 * Filled independently of accessLevels; when no entries of a kind appear, that list stays
		 * null rather than empty.
		 */
		@ElementList(entry = "Name", inline = true, required = false, type = String.class)
		private List<String> names;
		@ElementList(entry = "Access", inline = true, required = false, type = String.class)
		private List<String> accessLevels;
		
		public List<String> getAccessLevels() {
			return accessLevels;
		}
		
		public List<String> getNames() {
			return names;
		}
	}
	
}
