// Stand-in for the headers of FlinkApiProxy of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class FlinkApiProxyHeaders extends VvpHeaders {
}
