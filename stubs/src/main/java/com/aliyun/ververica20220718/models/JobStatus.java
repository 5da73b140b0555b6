// Stand-in for the model JobStatus of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class JobStatus {
	public String currentJobStatus;

	public String getCurrentJobStatus() {
		return currentJobStatus;
	}
}
