// Stand-in for the headers of StopJob of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StopJobHeaders extends VvpHeaders {
}
