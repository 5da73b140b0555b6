// Stand-in for the response body classes of the SDK com.aliyun:ververica20220718 (not served by the registry
// here): their common shape, whether the call succeeded, why it failed, and its data.
package com.aliyun.ververica20220718.models;

public class VvpResponseBody<T> {
	public Boolean success;
	public String errorCode;
	public String errorMessage;
	public T data;

	public Boolean getSuccess() {
		return success;
	}

	public T getData() {
		return data;
	}
}
