// Stand-in for the model Job of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class Job {
	public String jobId;
	public String deploymentId;
	public JobStatus status;

	public String getJobId() {
		return jobId;
	}

	public JobStatus getStatus() {
		return status;
	}
}
