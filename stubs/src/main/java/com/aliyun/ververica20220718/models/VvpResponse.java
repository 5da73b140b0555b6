// Stand-in for the response classes of the SDK com.aliyun:ververica20220718 (not served by the registry here):
// their common shape, the HTTP status and the JSON body.
package com.aliyun.ververica20220718.models;

public class VvpResponse<T> {
	public Integer statusCode;
	public VvpResponseBody<T> body;

	public VvpResponseBody<T> getBody() {
		return body;
	}
}
