/*
 * Parses a JSON string into the given class with fastjson.
 */
package com.garvalio.framework.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
	public static <T> T toObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
