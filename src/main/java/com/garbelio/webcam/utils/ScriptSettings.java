/*
 * Defines a registered Token key for enabled scripts, and a Setting whose getValue decodes the
 * EnabledScripts string preference into a fresh Token of that key.
 */
package com.garbelio.webcam.utils;

import tokens.OptionKey;
import tokens.Token;
import tokens.TokenCodec;

public final class ScriptSettings {
	public final static class DefaultSetting extends Setting {
		public DefaultSetting() {
			super(enabledScriptsKey);
		}
	}

	public static class Setting {
		public final Token key;
		public final AppSettings.StringKey category;

		public Setting(Token key) {
			this.key = key;
			this.category = AppSettings.StringKey.EnabledScripts;
		}

		/**
		 * Each call builds a new Token and decodes the current preference string into it.
		 */
		public Token getValue() {
			Token value = TokenCodec.newInstance(key);
			TokenCodec.decode(AppSettings.getString(category), value, key);
			return value;
		}
	}

	public static OptionKey<String> stringType;

	public static Token enabledScriptsKey;

	public static final DefaultSetting defaultSetting;

	static {
		stringType = androidx.navigation.AppLog.stringColumn();
		// The key must be created and registered before defaultSetting, because the DefaultSetting
		// constructor reads enabledScriptsKey and would otherwise pass null.
		enabledScriptsKey = Token.create(null, new Object[]{"v", stringType, null},
				TokenCodec.defaults);
		TokenCodec.register(enabledScriptsKey);
		defaultSetting = new DefaultSetting();
	}
}
