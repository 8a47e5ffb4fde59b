/*
 * Holds constants for a database name, a path and a version, plus a mutable version field.
 */
package com.mivavel.gf.db;

public class Configuration {

	/**
	 * 数据库名称
	 */
	public final static String DB_NAME ="bank.db";
	/**
	 * 数据库路径
	 */
	public final static String DB_PATH = "schema";
	/**
	 * 数据库版本号
	 */
	public final static int DB_VERSION = 1;
	public static int oldVersion = -1;


}
