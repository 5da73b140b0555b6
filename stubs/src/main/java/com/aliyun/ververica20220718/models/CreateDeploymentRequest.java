// Stand-in for the model CreateDeploymentRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class CreateDeploymentRequest {
	public Deployment body;

	public CreateDeploymentRequest setBody(Deployment body) {
		this.body = body;
		return this;
	}
}
