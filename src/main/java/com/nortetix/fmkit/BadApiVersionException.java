/*
 * Checked exception with no message or state of its own, so only its type carries meaning.
 */
package com.nortetix.fmkit;

public class BadApiVersionException extends Exception {

}
