// Stand-in for the Bukkit API (not served here): a YAML map read by SnakeYAML, its paths joined with dots.
package org.bukkit.configuration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSection {
	private final Map<?, ?> map;

	public ConfigurationSection(Object map) {
		this.map = map instanceof Map ? (Map<?, ?>) map : new HashMap<>();
	}

	public Object get(String path) {
		Object node = map;
		for (String key : path.split("\\.")) {
			node = node instanceof Map ? new ConfigurationSection(node).getValues(false).get(key) : null;
		}
		return node;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public int getInt(String path) {
		return get(path) instanceof Number value ? value.intValue() : 0;
	}

	public double getDouble(String path) {
		return get(path) instanceof Number value ? value.doubleValue() : 0;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection(value) : null;
	}

	/** The section's entries with String keys (an item id 4 comes back as "4"), the values as SnakeYAML gives them. */
	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> values = new LinkedHashMap<>();
		map.forEach((key, value) -> values.put(String.valueOf(key), value));
		return values;
	}
}
