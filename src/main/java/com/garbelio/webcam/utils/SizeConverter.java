/*
 * Converts Dimensions to and from text of the form WIDTHxHEIGHT for the tokens option system.
 */
package com.garbelio.webcam.utils;

import tokens.Converter;
import tokens.OptionKey;

public final class SizeConverter extends OptionKey<Dimensions> implements Converter {
	@Override
	public Object toStringValue(Object src) {
		Dimensions dst = (Dimensions) src;
		if (dst == null) return null;
		return Integer.toString(dst.width) + "x" + Integer.toString(dst.height);
	}

	/**
	 * Example: "640x480" gives 640 by 480. "640x", "1x2x3", "axb" and null input all give null.
	 */
	@Override
	public Object fromStringValue(Object src) {
		Dimensions result = null;
		if (src != null) {
			String[] parts = src.toString().split("x");

			if (parts.length == 2) {
				try {
					int w = Integer.parseInt(parts[0]);
					int h = Integer.parseInt(parts[1]);
					result = new Dimensions(w, h);
				} catch (NumberFormatException nfe) {
				}
			}
		}

		return result;
	}

	public SizeConverter() {
		super(Dimensions.class);
	}
}
