// Stand-in for the model DeploymentRestoreStrategy of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class DeploymentRestoreStrategy {
	public String kind;

	public DeploymentRestoreStrategy setKind(String kind) {
		this.kind = kind;
		return this;
	}
}
