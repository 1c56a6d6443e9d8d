/*
 * Five safety grades, declared from SAFE through PROTECTED, then UNKNOWN.
 */
package com.ixrivia.classification;

public enum SafetyLevel {
    SAFE,
    PROBABLY_SAFE,
    REVIEW,
    PROTECTED,
    UNKNOWN
}
