package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;

import java.io.IOException;

/** Creates a bucket. */
public class PutBucketRequest extends S3Request<PutBucketRequest> {
    public PutBucketRequest(Signer signer, String bucket, boolean encrypt) {
        super(signer, encrypt, "PUT", bucket, null, null);
    }

    /**
     * @throws BucketAlreadyOwnedByYouException if the account has that bucket already
     */
    public void call() throws IOException, BucketAlreadyOwnedByYouException {
        send();
    }
}
