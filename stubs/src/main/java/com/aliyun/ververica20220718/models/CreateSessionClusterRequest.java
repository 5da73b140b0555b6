// Stand-in for the model CreateSessionClusterRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class CreateSessionClusterRequest {
	public SessionCluster body;

	public CreateSessionClusterRequest setBody(SessionCluster body) {
		this.body = body;
		return this;
	}
}
