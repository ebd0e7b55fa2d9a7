/*
 * Checked exception that signals a user cancel and always carries the fixed message "User
 * canceled".
 */
package com.nortetix.exception;

public class UserCanceledException extends Exception {
  public UserCanceledException() {
    super("User canceled");
  }
}
