// Stand-in for the answer of DeleteSessionCluster of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class DeleteSessionClusterResponse extends VvpResponse<Object> {
}
