package com.nortetix.aws.ses;

/** The SES notifications that can go to an SNS topic. */
public enum NotificationType {
    Bounce, Complaint, Delivery
}
