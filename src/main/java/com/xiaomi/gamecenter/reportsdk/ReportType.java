/*
 * Report kinds; STATISTICS is the only constant.
 */
package com.xiaomi.gamecenter.reportsdk;

public enum ReportType {
    STATISTICS
}
