// Stand-in for the answer of DeleteDeployment of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class DeleteDeploymentResponse extends VvpResponse<Object> {
}
