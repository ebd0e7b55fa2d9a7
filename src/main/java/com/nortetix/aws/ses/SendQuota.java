package com.nortetix.aws.ses;

/**
 * The account's SES sending quota. An account in the SES sandbox may send 200 messages a day;
 * production access raises that.
 */
public class SendQuota {
    static final double SANDBOX_MAX_24_HOUR_SEND = 200;
    private final double max24HourSend;

    SendQuota(double max24HourSend) {
        this.max24HourSend = max24HourSend;
    }

    public boolean isProductionMode() {
        return max24HourSend > SANDBOX_MAX_24_HOUR_SEND;
    }
}
