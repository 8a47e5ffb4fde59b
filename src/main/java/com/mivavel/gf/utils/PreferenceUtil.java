/*
 * Reads and writes the app's account, verification and income values in one private
 * SharedPreferences file. Each setter puts one key and commits synchronously through a shared
 * editor, and each getter reads the same key with a fixed default. getInstance keeps the first
 * instance, but the preferences and editor are static and the constructor is public, so creating
 * any new instance reassigns them for every instance.
 */
package com.mivavel.gf.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	private final static String PREFERENCE_NAME = "gfPreference";
	private static SharedPreferences pre;
	private static SharedPreferences.Editor editor;
	private Context context;
	private static PreferenceUtil instance;

	// ----params
	private String IS_ALLOWED_GET_ORDER = "is_allowed_get_order";
	/**
	 * These strings are the stored key names, so renaming one leaves values saved under the old
	 * name unread.
	 */
	private String PHONE_NUM = "phone_num";
	private String PASSWORD = "password";
	private String MASTER_ID = "master_id";
	private String CLIENT_ID = "client_id";
	private String IS_INIT = "is_init";
	private String IS_ID_VERIFIED = "is_id_verified";
	private String IS_SKILL_VERIFIED = "is_skill_verified";
	private String IS_ID_VERIFYING = "is_id_verifying";
	private String NAME = "name";
	private String ALL_INCOME = "all_incom";
	private String WEEKLY_INCOME = "weekly_income";
	private String CASH = "cash";
	private String BLOCKING = "blocking";

	public PreferenceUtil(Context c) {
		this.context = c;
		pre = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = pre.edit();
	}

	public static PreferenceUtil getInstance(Context c) {
		if (instance == null)
			instance = new PreferenceUtil(c);
		return instance;
	}

	/**
	 * Removes every key, so afterwards each getter returns its default; for example, getInit
	 * returns false and getAllowedGetOrder returns true.
	 */
	public void clear() {
		editor.clear();
		editor.commit();
	}

	public void setInit(boolean b) {
		editor.putBoolean(IS_INIT, b);
		editor.commit();
	}

	public boolean getInit() {
		return pre.getBoolean(IS_INIT, false);
	}

	public void setAllIncome(double b) {
		// Amounts are kept as float, so 1234567.89 is stored as 1234567.875, because floats of
		// that size step in eighths.
		float f = (float) b;
		editor.putFloat(ALL_INCOME, f);
		editor.commit();
	}

	public double getAllIncome() {
		return pre.getFloat(ALL_INCOME, 0);
	}

	public void setWeeklyIncome(double b) {
		float f = (float) b;
		editor.putFloat(WEEKLY_INCOME, f);
		editor.commit();
	}

	public double getWeeklyIncome() {
		return pre.getFloat(WEEKLY_INCOME, 0);
	}

	public void setCash(double b) {
		float f = (float) b;
		editor.putFloat(CASH, f);
		editor.commit();
	}

	public double getCash() {
		return pre.getFloat(CASH, 0);
	}

	public void setBlocking(double b) {
		float f = (float) b;
		editor.putFloat(BLOCKING, f);
		editor.commit();
	}

	public double getBlocking() {
		return pre.getFloat(BLOCKING, 0);
	}

	public void setIdVerified(boolean b) {
		editor.putBoolean(IS_ID_VERIFIED, b);
		editor.commit();
	}

	public boolean getIdVerified() {
		return pre.getBoolean(IS_ID_VERIFIED, false);
	}

	public void setSkillVerified(boolean b) {
		editor.putBoolean(IS_SKILL_VERIFIED, b);
		editor.commit();
	}

	public boolean getSkillVerified() {
		return pre.getBoolean(IS_SKILL_VERIFIED, false);
	}

	public void setIdVerifying(boolean b) {
		editor.putBoolean(IS_ID_VERIFYING, b);
		editor.commit();
	}

	public boolean getIdVerifying() {
		return pre.getBoolean(IS_ID_VERIFYING, false);
	}

	public void setName(String name) {
		editor.putString(NAME, name);
		editor.commit();
	}

	public String getName() {
		// A missing name returns null, while phone and password fall back to an empty string.
		return pre.getString(NAME, null);
	}

	public void setAllowGetOrder(boolean b) {
		editor.putBoolean(IS_ALLOWED_GET_ORDER, b);
		editor.commit();
	}

	public boolean getAllowedGetOrder() {
		// Defaults to true, so taking orders stays allowed until it is explicitly turned off.
		return pre.getBoolean(IS_ALLOWED_GET_ORDER, true);
	}

	public void setPhone(String phone) {
		editor.putString(PHONE_NUM, phone);
		editor.commit();
	}

	public String getPhone() {
		return pre.getString(PHONE_NUM, "");
	}

	public void setPassword(String pwd) {
		editor.putString(PASSWORD, pwd);
		editor.commit();
	}

	public String getPassword() {
		return pre.getString(PASSWORD, "");
	}

	public void setMasterId(int id) {
		editor.putInt(MASTER_ID, id);
		editor.commit();
	}

	public int getMasterId() {
		// Returns 0 when no id has been saved.
		return pre.getInt(MASTER_ID, 0);
	}

	public void setClientId(String clientId) {
		editor.putString(CLIENT_ID, clientId);
		editor.commit();
	}

	public String getClientId() {
		return pre.getString(CLIENT_ID, "");
	}

	public boolean canGetOrder() {
		// Needs both flags; since both default to false, a fresh install cannot take orders until
		// each verification has been saved.
		return getSkillVerified() && getIdVerified();
	}
}
