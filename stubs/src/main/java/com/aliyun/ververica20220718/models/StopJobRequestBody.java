// Stand-in for the model StopJobRequestBody of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StopJobRequestBody {
	public String stopStrategy;

	public StopJobRequestBody setStopStrategy(String stopStrategy) {
		this.stopStrategy = stopStrategy;
		return this;
	}
}
