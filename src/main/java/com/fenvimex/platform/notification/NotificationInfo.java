/*
 * Plain holder for one stored row: id, message, due time, expiry.
 */
package com.fenvimex.platform.notification;

class NotificationInfo {

  int id;
  String message;
  long when;
  long expire;
}
