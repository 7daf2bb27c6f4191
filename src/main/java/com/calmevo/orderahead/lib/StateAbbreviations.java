/*
 * Maps US state, territory, armed-forces and Canadian province names to two-letter postal codes. A
 * static table is filled once at class load. toStateCode normalizes its input, passes two-letter
 * input through, and falls back to a default code for anything it cannot find.
 */
package com.calmevo.orderahead.lib;

import java.util.HashMap;
import java.util.Map;

public class StateAbbreviations {
	/**
	 * Keys must match the text AppUtils.capitalizeWords produces for a name, such as "District Of
	 * Columbia", because toStateCode looks up only that form. The table is written once in the
	 * static block and only read afterwards.
	 */
	private static final Map<String, String>	abbreviations	= new HashMap<>();
	static {
		abbreviations.put("Alabama", "AL");
		abbreviations.put("Alaska", "AK");
		abbreviations.put("Alberta", "AB");
		abbreviations.put("American Samoa", "AS");
		abbreviations.put("Arizona", "AZ");
		abbreviations.put("Arkansas", "AR");
		abbreviations.put("Armed Forces (AE)", "AE");
		abbreviations.put("Armed Forces Americas", "AA");
		abbreviations.put("Armed Forces Pacific", "AP");
		abbreviations.put("British Columbia", "BC");
		abbreviations.put("California", "CA");
		abbreviations.put("Colorado", "CO");
		abbreviations.put("Connecticut", "CT");
		abbreviations.put("Delaware", "DE");
		abbreviations.put("District Of Columbia", "DC");
		abbreviations.put("Florida", "FL");
		abbreviations.put("Georgia", "GA");
		abbreviations.put("Guam", "GU");
		abbreviations.put("Hawaii", "HI");
		abbreviations.put("Idaho", "ID");
		abbreviations.put("Illinois", "IL");
		abbreviations.put("Indiana", "IN");
		abbreviations.put("Iowa", "IA");
		abbreviations.put("Kansas", "KS");
		abbreviations.put("Kentucky", "KY");
		abbreviations.put("Louisiana", "LA");
		abbreviations.put("Maine", "ME");
		abbreviations.put("Manitoba", "MB");
		abbreviations.put("Maryland", "MD");
		abbreviations.put("Massachusetts", "MA");
		abbreviations.put("Michigan", "MI");
		abbreviations.put("Minnesota", "MN");
		abbreviations.put("Mississippi", "MS");
		abbreviations.put("Missouri", "MO");
		abbreviations.put("Montana", "MT");
		abbreviations.put("Nebraska", "NE");
		abbreviations.put("Nevada", "NV");
		abbreviations.put("New Brunswick", "NB");
		abbreviations.put("New Hampshire", "NH");
		abbreviations.put("New Jersey", "NJ");
		abbreviations.put("New Mexico", "NM");
		abbreviations.put("New York", "NY");
		abbreviations.put("Newfoundland", "NF");
		abbreviations.put("North Carolina", "NC");
		abbreviations.put("North Dakota", "ND");
		abbreviations.put("Northwest Territories", "NT");
		abbreviations.put("Nova Scotia", "NS");
		abbreviations.put("Nunavut", "NU");
		abbreviations.put("Ohio", "OH");
		abbreviations.put("Oklahoma", "OK");
		abbreviations.put("Ontario", "ON");
		abbreviations.put("Oregon", "OR");
		abbreviations.put("Pennsylvania", "PA");
		abbreviations.put("Prince Edward Island", "PE");
		abbreviations.put("Puerto Rico", "PR");
		abbreviations.put("Quebec", "PQ");
		abbreviations.put("Rhode Island", "RI");
		abbreviations.put("Saskatchewan", "SK");
		abbreviations.put("South Carolina", "SC");
		abbreviations.put("South Dakota", "SD");
		abbreviations.put("Tennessee", "TN");
		abbreviations.put("Texas", "TX");
		abbreviations.put("Utah", "UT");
		abbreviations.put("Vermont", "VT");
		abbreviations.put("Virgin Islands", "VI");
		abbreviations.put("Virginia", "VA");
		abbreviations.put("Washington", "WA");
		abbreviations.put("West Virginia", "WV");
		abbreviations.put("Wisconsin", "WI");
		abbreviations.put("Wyoming", "WY");
		abbreviations.put("Yukon Territory", "YT");
	}
	
	/**
	 * Returns "" for null and returns any two-character input unchanged without checking it
	 * against the table, so "ca" stays "ca". Otherwise it looks up the capitalized name. An
	 * unknown name such as "Ontaria" yields "CA" rather than null, so callers never get null but
	 * cannot tell a miss from California.
	 */
	public static String toStateCode(String state) {
		String result;
		if (state == null) {
			result = "";
		} else if (state.length() == 2) {
			result = state;
		} else {
			result = abbreviations.get(AppUtils.capitalizeWords(state));
			if (result == null) {
				return "CA";
			}
		}
		return result;
	}
}
