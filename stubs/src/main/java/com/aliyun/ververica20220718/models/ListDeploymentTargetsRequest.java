// Stand-in for the model ListDeploymentTargetsRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class ListDeploymentTargetsRequest {
	public Integer pageSize;
	public Integer pageIndex;

	public ListDeploymentTargetsRequest setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
		return this;
	}

	public ListDeploymentTargetsRequest setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
		return this;
	}
}
