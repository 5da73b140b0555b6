// Stand-in for the model StartJobWithParamsRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StartJobWithParamsRequest {
	public JobStartParameters body;

	public StartJobWithParamsRequest setBody(JobStartParameters body) {
		this.body = body;
		return this;
	}
}
