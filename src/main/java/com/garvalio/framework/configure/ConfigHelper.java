/*
 * Loads config.properties from the classpath once, when the class is first used, and serves its
 * entries by key. If the file is absent every lookup gives null, while a read error fails class
 * initialisation.
 */
package com.garvalio.framework.configure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath下config.properties中的配置
 */
public class ConfigHelper {
	private static final Properties config = new Properties();

	static {
		try (InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				config.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @param key 配置项
	 * @return 配置值，没有该配置时返回null
	 */
	public static String getConfig(String key) {
		return config.getProperty(key);
	}
}
