package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.io.InputStream;

/** Stores an object: length bytes of the stream, under the key. */
public class PutObjectRequest extends S3Request<PutObjectRequest> {
    private final InputStream data;
    private final long length;

    public PutObjectRequest(Signer signer, boolean encrypt, String bucket, String key, InputStream data, long length) {
        super(signer, encrypt, "PUT", bucket, key, null);
        this.data = data;
        this.length = length;
    }

    public PutObjectRequest setContentType(String contentType) {
        setContentTypeHeader(contentType);
        return this;
    }

    /** @return where the object now is */
    public S3ObjectResult call() throws IOException {
        setBody(data.readNBytes((int) length));
        send();
        return new S3ObjectResult(getUrl());
    }
}
