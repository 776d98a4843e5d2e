/*
 * Converts between option strings and maps. parseString splits on ';' and then at a token's first
 * '='; a null string gives an empty map, and a token without '=' maps to a null value. makeString
 * joins entries back in the map's iteration order and writes a null value as the bare name.
 */
package com.vs.ezlicrun;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helpers for option strings of the form <code>name=value;name=value</code>.
 */
public class EzLicenseCustomUtil {
	
	public static HashMap<String, String> parseString(String options) {
		HashMap<String, String> map = new HashMap<String, String>();
		if(options == null){
			return map;
		}
		
		StringTokenizer st = new StringTokenizer(options, ";");
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			int eq = tok.indexOf('=');
			if(eq < 0){
				map.put(tok, null);
			}
			else {
				map.put(tok.substring(0, eq), tok.substring(eq + 1));
			}
		}
		return map;
	}
	
	public static String makeString(HashMap<?, ?> map) {
		String options = "";
		Iterator<? extends Map.Entry<?, ?>> iter = map.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<?, ?> entry = iter.next();
			options += (options.equals("") ? "" : ";") + entry.getKey()
				+ (entry.getValue() == null ? "" : "=" + entry.getValue());
		}
		return options;
	}
}
