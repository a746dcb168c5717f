// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private Object root;

	public void load(InputStream yaml) {
		root = new Yaml().load(yaml);
	}

	public FileConfiguration options() {
		return this;
	}

	// Nothing is saved back from here, so there is nowhere to copy the defaults to
	public FileConfiguration copyDefaults(boolean value) {
		return this;
	}

	public double getDouble(String path, double def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	// Dotted paths walk the nested sections
	private Object get(String path) {
		Object value = root;
		for(String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}
}
