// Stand-in for the model JobStartParameters of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class JobStartParameters {
	public String deploymentId;
	public DeploymentRestoreStrategy restoreStrategy;

	public JobStartParameters setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
		return this;
	}

	public JobStartParameters setRestoreStrategy(DeploymentRestoreStrategy restoreStrategy) {
		this.restoreStrategy = restoreStrategy;
		return this;
	}
}
