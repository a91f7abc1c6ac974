/*
 * Maps a device list XML document onto plain objects through Simple XML annotations: the root
 * holds zero or more Device entries, and each Device carries string attributes plus optional
 * nested temperature, powermeter, switch and hkr child elements. Every @Root uses strict = false,
 * so unknown elements and attributes are skipped instead of failing the parse. Device also turns
 * its numeric functionbitmask attribute into capability checks through static helpers, which its
 * instance methods call with their own field.
 */
package com.tk.android.fbsmart.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "devicelist", strict = false)
public class DeviceList {

	/**
	 * Inline means the device elements sit directly under devicelist, with no wrapping list
	 * element. A list with no device elements stays empty.
	 */
	@ElementList(inline = true, name = "device", required = false)
	List<Device> devices = new ArrayList<Device>();

	public List<Device> getDevices() {
		return devices;
	}

	@Override
	public String toString() {
		return "DeviceList{" + "devices=" + devices + '}';
	}

	@Root(name = "device", strict = false)
	public static class Device {
		
		/**
		 * Each of these attributes is required by default, so a device element missing any of them
		 * fails deserialization; functionbitmask is text but must hold a base-10 integer for the
		 * capability checks.
		 */
		@Attribute
		String functionbitmask, fwversion, manufacturer, productname, identifier, id;
		/**
		 * Required, like name below; the nested elements after it are optional and stay null when
		 * absent.
		 */
		@Element
		int present;
		@Element
		String name;
		@Element(required = false)
		Temperature temperature;
		@Element(required = false)
		Powermeter powermeter;
		@Element(name = "switch", required = false)
		Switch outletSwitch;
		@Element(required = false)
		HKR hkr;
		
		/**
		 * Single-bit flags tested against the parsed functionbitmask; the type checks below
		 * combine several of them.
		 */
		public static final int DEVICE_CAPABILITY_HEIZKOSTENREGLER = 0x0040;
		public static final int DEVICE_CAPABILITY_ENERGIEMESSGERÄT = 0x0080;
		public static final int DEVICE_CAPABILITY_TEMPERATURSENSOR = 0x0100;
		public static final int DEVICE_CAPABILITY_SCHALTSTECKDOSE = 0x0200;
		public static final int DEVICE_CAPABILITY_DECTREPEATER = 0x0400;
		public static final int DEVICE_CAPABILITY_GROUP = 0x1000;
		
		/**
		 * Parses the mask in base 10 on every call, so a null or non-numeric string throws
		 * NumberFormatException. Every bit of capability must be set, not just one: mask "2944" is
		 * 0xB80, which contains 0x0080, 0x0100 and 0x0200, so each of those returns true while
		 * 0x0040 returns false.
		 */
		public static boolean hasDeviceCapability(String functionBitmask, int capability) {
			final int fb = Integer.parseInt(functionBitmask);
			return (fb & capability) == capability;
		}
		
		/**
		 * True only when both the 0x0040 and 0x0100 bits are set: "320" (0x140) passes, "2944"
		 * does not.
		 */
		public static boolean isDeviceTypeHeizkostenregler(String functionBitmask) {
			return hasDeviceCapability(functionBitmask, DEVICE_CAPABILITY_HEIZKOSTENREGLER) && 
					hasDeviceCapability(functionBitmask, DEVICE_CAPABILITY_TEMPERATURSENSOR);
		}
		
		/**
		 * Needs all three of 0x0080, 0x0100 and 0x0200: "2944" passes, while "640" (0x280) fails
		 * because it lacks 0x0100.
		 */
		public static boolean isDeviceTypeOutlet(String functionBitmask) {
			return hasDeviceCapability(functionBitmask, DEVICE_CAPABILITY_ENERGIEMESSGERÄT) &&
					hasDeviceCapability(functionBitmask, DEVICE_CAPABILITY_TEMPERATURSENSOR) &&
					hasDeviceCapability(functionBitmask, DEVICE_CAPABILITY_SCHALTSTECKDOSE);
		}

		public String getFunctionbitmask() {
			return functionbitmask;
		}

		public String getFwversion() {
			return fwversion;
		}

		public HKR getHkr() {
			return hkr;
		}

		public String getId() {
			return id;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public String getName() {
			return name;
		}

		public Switch getOutletSwitch() {
			return outletSwitch;
		}

		public Powermeter getPowermeter() {
			return powermeter;
		}

		public int getPresent() {
			return present;
		}

		public String getProductname() {
			return productname;
		}

		public Temperature getTemperature() {
			return temperature;
		}
		
		public boolean hasDeviceCapability(int capability) {
			return hasDeviceCapability(functionbitmask, capability);
		}
		
		/**
		 * Tests only that an hkr element was parsed, regardless of the functionbitmask bits.
		 */
		public boolean hasHkr() {
			return hkr != null;
		}
		
		public boolean isDeviceTypeHeizkostenregler() {
			return isDeviceTypeHeizkostenregler(functionbitmask);
		}
		
		public boolean isDeviceTypeOutlet() {
			return isDeviceTypeOutlet(functionbitmask);
		}

		@Override
		public String toString() {
			return "Device{" + "identifier='" + identifier + '\'' + ", id='" +
					id + '\'' + ", functionbitmask='" + functionbitmask + '\'' +
					", fwversion='" + fwversion + '\'' + ", manufacturer='" +
					manufacturer + '\'' + ", productname='" + productname + '\'' +
					", present=" + present + ", name='" + name + '\'' + ", temperature=" +
					temperature + ", powermeter=" + powermeter +
					", outletSwitch=" + outletSwitch + ", hkr=" + hkr + '}';
		}

	}

	@Root(name = "temperature", strict = false)
	public static class Temperature {
		/**
		 * The annotation covers both fields; a missing element leaves the int at 0, which looks
		 * the same as a reported 0.
		 */
		@Element(required = false)
		int celsius, offset;

		public int getCelsius() {
			return celsius;
		}

		public int getOffset() {
			return offset;
		}

		@Override
		public String toString() {
			return "Temperature{" + "celsius=" + celsius + ", offset=" + offset + '}';
		}
	}

	@Root(name = "powermeter", strict = false)
	public static class Powermeter {
		/**
		 * Both values stay 0 when their element is missing; long gives room beyond the int range.
		 */
		@Element(required = false)
		long power, energy;

		public long getEnergy() {
			return energy;
		}

		public long getPower() {
			return power;
		}

		@Override
		public String toString() {
			return "Powermeter{" + "power=" + power + ", energy=" + energy + '}';
		}
	}

	@Root(name = "switch", strict = false)
	public static class Switch {
		@Element(required = false)
		int state, lock;
		@Element(required = false)
		String mode;

		public int getLock() {
			return lock;
		}

		public String getMode() {
			return mode;
		}

		public int getState() {
			return state;
		}

		@Override
		public String toString() {
			return "Switch{" + "state=" + state + ", lock=" + lock + ", mode='" + mode + '\'' + '}';
		}
	}

	@Root(name = "hkr", strict = false)
	public static class HKR {
		/**
		 * All four fields fall back to 0 when their element is absent.
		 */
		@Element(required = false)
		int tist, tsoll, absenk, komfort;
		
		public int getAbsenk() {
			return absenk;
		}
		
		public int getKomfort() {
			return komfort;
		}

		public int getTist() {
			return tist;
		}
		
		public int getTsoll() {
			return tsoll;
		}
		
		@Override
		public String toString() {
			return "HKR{" +
					"tist=" + tist +
					", tsoll=" + tsoll +
					", absenk=" + absenk +
					", komfort=" + komfort +
					'}';
		}
	}
}
