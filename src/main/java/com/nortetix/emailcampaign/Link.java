/*
 * Pairs a link's href with a dynamic flag, false by default.
 */
package com.nortetix.emailcampaign;

class Link {
    String href;
    boolean dynamic = false;
}
