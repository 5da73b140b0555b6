// Stand-in for the model SessionClusterStatus of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class SessionClusterStatus {
	public String currentSessionClusterStatus;

	public String getCurrentSessionClusterStatus() {
		return currentSessionClusterStatus;
	}
}
