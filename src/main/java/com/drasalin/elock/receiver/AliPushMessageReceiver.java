/*
 * Empty class with no fields, methods or declared supertype.
 */
package com.drasalin.elock.receiver;

public class AliPushMessageReceiver {
}
