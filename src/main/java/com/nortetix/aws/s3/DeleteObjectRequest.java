package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Deletes an object. */
public class DeleteObjectRequest extends S3Request<DeleteObjectRequest> {
    public DeleteObjectRequest(Signer signer, boolean encrypt, String bucket, String key) {
        super(signer, encrypt, "DELETE", bucket, key, null);
    }

    public void call() throws IOException {
        send();
    }
}
