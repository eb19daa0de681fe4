/*
 * Keeps string options keyed by name and converts them to and from text with one "name: value"
 * line per entry, the value URL-encoded as UTF-8. parse and parseInto read that text into the map,
 * put stores values and toString writes them back in HashMap order.
 */
package net.syverio.vpn_android;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/*
 * Controls a map of config parameters
 */
public class OptionMap {
    private HashMap<String, String> values = new HashMap<String, String>();

    public enum Option { //configuration options names
        compression,
        show_ads,
        relay_hotspot
    }

    public static OptionMap create() {
        return new OptionMap();
    }

    public static OptionMap parse(String input) {
        OptionMap map = new OptionMap();
        //split string by line
        parseInto(input, map);
        return map;
    }

    public static void parseInto(String input, OptionMap map) {
        String[] lines = input.split("\n");

        for (String itm : lines) {
            // Splitting on ": " means a line without the separator has no parts[1], so the empty
            // catch drops it. For "a: b: c" only "b" is stored under "a". A failed decode drops
            // only that line.
            String[] parts = itm.split(": ");

            try {
                map.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
            } catch (Exception e) {
            }
        }
    }

    //get config option by name, return provided default value if not present
    public String get(String name, String defval) {
        return values.containsKey(name) ? values.get(name) : defval;
    }


    //set configuration option name
    public void put(String name, String value) {
        // Null or blank values become "*", the same default TunnelClient passes to get, so an
        // empty setting reads like a missing one.
        if(value == null || value.trim().equals("")) {
            value = "*";
        }
        values.put(name, value);
    }

    //serialize options as config string
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        for (Map.Entry<String, String> on : values.entrySet()) {
            try {
                buffer.append(String.format("%s: %s\n", on.getKey(), URLEncoder.encode("" + on.getValue(), "UTF-8")));
            } catch (Exception e) {
            }
        }

        return buffer.toString();
    }
}
