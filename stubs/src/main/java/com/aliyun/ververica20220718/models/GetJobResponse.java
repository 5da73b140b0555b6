// Stand-in for the answer of GetJob of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class GetJobResponse extends VvpResponse<Job> {
}
