/*
 * Shared string keys: a market URL key prefix and a config version key.
 */
package com.taldetor.android;

public class Constants {

	public static final String MARKET_URL_KEY = "market_url_";
	public static final String MARKET_CONFIG_KEY = "configVersion";
}
