/*
 * Severity levels for log entries; ERROR is the only one.
 */
package com.allevia.log;

public enum LogLevel {
    ERROR
}
