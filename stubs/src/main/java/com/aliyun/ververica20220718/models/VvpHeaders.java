// Stand-in for the headers classes of the SDK com.aliyun:ververica20220718 (not served by the registry here):
// their common shape. The common headers and the workspace go out as HTTP headers.
package com.aliyun.ververica20220718.models;

import java.util.Map;

public class VvpHeaders {
	public Map<String, String> commonHeaders;
	public String workspace;

	public Map<String, String> getCommonHeaders() {
		return commonHeaders;
	}

	public VvpHeaders setCommonHeaders(Map<String, String> commonHeaders) {
		this.commonHeaders = commonHeaders;
		return this;
	}

	public VvpHeaders setWorkspace(String workspace) {
		this.workspace = workspace;
		return this;
	}
}
