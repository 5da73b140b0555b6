// Stand-in for the model DeploymentTarget of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class DeploymentTarget {
	public String name;

	public String getName() {
		return name;
	}
}
