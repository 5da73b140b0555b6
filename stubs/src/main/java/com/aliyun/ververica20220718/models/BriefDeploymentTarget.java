// Stand-in for the model BriefDeploymentTarget of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class BriefDeploymentTarget {
	public String name;
	public String mode;

	public BriefDeploymentTarget setName(String name) {
		this.name = name;
		return this;
	}

	public BriefDeploymentTarget setMode(String mode) {
		this.mode = mode;
		return this;
	}
}
