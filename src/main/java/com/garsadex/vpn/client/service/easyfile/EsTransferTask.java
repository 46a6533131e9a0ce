/*
 * Mutable record of one transfer's state: destination absolute path, cookie, job id, completed
 * size, task type, status, priority, create and pending times, error number, a force flag and raw
 * user data. ESFile attaches one per entry, clones it with the file and compares
 * getDstAbsolutePath in equals, which is why dstAbsolutePath starts as "" rather than null.
 */
package com.garsadex.vpn.client.service.easyfile;

public class EsTransferTask {
	private String dstAbsolutePath = "";
	private byte[] userData = null;
	private String cookie = "";
	private int jobid = -1;
	private long compltedSize = 0;
	private int taskType = -1;
	private int status = -1;
	private long createTime;
	private long peddingTime;
	private int priority;
	private int errorNo;
	private boolean isForceCorver;
	
	/**
	 * Job id, task type, status and priority start at -1, both times at 0 and the force flag
	 * false, while the error number starts at a fixed non-zero code.
	 */
	public EsTransferTask() {
		createTime = 0;
		peddingTime = 0;
		priority = -1;
		errorNo = 23;
		isForceCorver = false;
	}
	
	/**
	 * Copies every field except userData, which the copy starts without; the destination path and
	 * cookie are copied into new String objects, so both must be non-null here.
	 */
	protected EsTransferTask clone() {
    	EsTransferTask task = new EsTransferTask();
    	task.jobid = this.jobid;
    	task.compltedSize = this.compltedSize;
    	task.status = this.status;
    	task.taskType = this.taskType;
    	task.dstAbsolutePath = new String(this.dstAbsolutePath);
    	task.userData = null;
    	task.cookie = new String(this.cookie);
    	task.peddingTime = this.peddingTime;
    	task.priority = this.priority;
    	task.isForceCorver = this.isForceCorver;
    	task.createTime = this.createTime;
    	task.errorNo = this.errorNo;
    	return task;
	}
	
	public long getCompltedSize() {
		return compltedSize;
	}

	public String getCookie() {
		return cookie;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getDstAbsolutePath() {
		return dstAbsolutePath;
	}

	public int getErrorNo() {
		return errorNo;
	}

	public int getJobid() {
		return jobid;
	}

	public long getPeddingTime() {
		return peddingTime;
	}

	public int getPriority() {
		return priority;
	}

	public int getStatus() {
		return status;
	}

	public int getTaskType() {
		return taskType;
	}

	/**
	 * Returns the byte array given to setUserData, typed as Object.
	 */
	public Object getUserData() {
		return userData;
	}

	public boolean isForceCorver() {
		return isForceCorver;
	}

	public void setCompltedSize(long compltedSize) {
		this.compltedSize = compltedSize;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setDstAbsolutePath(String dstAbsolutePath) {
		this.dstAbsolutePath = dstAbsolutePath;
	}

	public void setErrorNo(int errorNo) {
		this.errorNo = errorNo;
	}

	public void setForceCorver(boolean isForceCorver) {
		this.isForceCorver = isForceCorver;
	}

	public void setJobid(int jobid) {
		this.jobid = jobid;
	}

	public void setPeddingTime(long peddingTime) {
		this.peddingTime = peddingTime;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public void setUserData(byte[] userData) {
		this.userData = userData;
	}
}
