/*
 * Stand-in for the host's debug switch.
 */
package tcs;

public class LockerChecker {
    public static boolean DEBUG = false;
}
