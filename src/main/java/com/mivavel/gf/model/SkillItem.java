/*
 * Describes one skill with a type code, a status code, two long timestamps and a sort tag, and
 * defines the int codes used for type and status as constants.
 */
package com.mivavel.gf.model;

public class SkillItem {

	/**
	 * Status codes: 2 through 4 all mean failure and differ only in reason, so any code above 1 is
	 * a failed result.
	 */
	public static final int STATUS_NONE = 0;// 审核中
	public static final int STATUS_NOT_YET = -1;//未申请认证
	public static final int STATUS_SUCCESS = 1;// 认证成功
	public static final int STATUS_FAIL_DATA_INCOMPLETE = 2;// 认证失败
	public static final int STATUS_FAIL_IDCARD_VAGUE = 3;
	public static final int STATUS_FAIL_DATA_ERROR = 4;

	/**
	 * Type codes run from 1 to 5; neither the constructors nor setType check a value against them.
	 */
	public static final int TYPE_SEWER = 1;
	public static final int TYPE_WATERPROOF = 2;
	public static final int TYPE_FAUCET = 3;
	public static final int TYPE_PAINT = 4;
	public static final int TYPE_LAMP = 5;



	/**
	 * No constructor sets this, so it stays 0 until setSortTag is called.
	 */
	private int sortTag;//排序标志
	private int type;
	private int status;
	private long applyTime;
	private long time;
	public SkillItem() {
	}

	/**
	 * applyTime and time stay 0 with this form.
	 */
	public SkillItem(int type, int status) {
		this.type = type;
		this.status = status;
	}

	public SkillItem(int type, int status, long applyTime, long time) {
		this.type = type;
		this.status = status;
		this.applyTime = applyTime;
		this.time = time;
	}

	public int getSortTag() {
		return sortTag;
	}

	public void setSortTag(int sortTag) {
		this.sortTag = sortTag;
	}

	public long getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(long applyTime) {
		this.applyTime = applyTime;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
