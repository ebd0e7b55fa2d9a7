/*
 * Lower-case result queue names, matched by CMNextResult after lower-casing input.
 */
package com.nortetix.emailcampaign;

public enum QueueType {
    delivery,
    bounce,
    unsubscribe,
    complaint,
    click,
    view
}
