/*
 * Contract for a package check. AdultChecker's check returns true when the package may proceed.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

public interface AntiChecker {
    boolean check(String packageName);
}
