package com.nortetix.aws.s3;

import java.net.URL;

/** A stored object: its path-style URL. */
public class S3ObjectResult {
    private final URL url;

    S3ObjectResult(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }
}
