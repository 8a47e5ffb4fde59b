/*
 * Formats a numeric string with thousands grouping and len decimals; null or empty input gives "",
 * and a non-number throws NumberFormatException. With len 2, "1234567.891" uses the pattern
 * "###,##0.00" and gives "1,234,567.89".
 */
package com.mivavel.gf.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumFormat {
	public static String formatMoney(String s, int len) {
		String result = "";
		if (s == null || s.length() < 1) {
			return result;
		}
		double d = Double.parseDouble(s);
		NumberFormat formater = null;
		if (len == 0) {
			formater = new DecimalFormat("###,###");

		} else {
			StringBuilder buff = new StringBuilder();
			buff.append("###,##0.");
			for (int i = 0; i < len; i++) {
				buff.append("0");
			}
			formater = new DecimalFormat(buff.toString());
		}
		result = formater.format(d);
		if (len > 0 && !result.contains(".")) {
			result += ".00";
		}
		return result;
	}

	/**
	 * Goes through String.valueOf so that both overloads share one parsing path.
	 */
	public static String formatMoney(double d, int len) {
		String s = String.valueOf(d);
		return formatMoney(s, len);
	}
}
