/*
 * Stand-in for the host's location result.
 */
package com.tencent.map.lbsapi.api;

public class SOSOMapLBSApiResult {
    public String City;
    public double Latitude;
    public double Longitude;
}
