// Stand-in for the model StopJobRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StopJobRequest {
	public StopJobRequestBody body;

	public StopJobRequest setBody(StopJobRequestBody body) {
		this.body = body;
		return this;
	}
}
