package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Sets a subresource of a bucket (such as its policy) to the document given. */
public class PutBucketModifier extends S3Request<PutBucketModifier> {
    public PutBucketModifier(Signer signer, boolean encrypt, String bucket, String subresource, String document) {
        super(signer, encrypt, "PUT", bucket, null, subresource);
        setBody(document.getBytes(StandardCharsets.UTF_8));
    }

    public void call() throws IOException {
        send();
    }
}
