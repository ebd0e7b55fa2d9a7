package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DisassociateAddress extends EC2Request {

    /**
     * Constructor for this request.
     *
     * @param signer            The {@link com.nortetix.aws.Signer} instance that will make the request.
     * @param vpc               Whether this API call applies to a VPC EIP or an EC2-classic EIP.
     * @param addressIdentifier One of PublicIp or AssociationId, depending upon whether it is a VPC EIP or
     *                          EC2-classic EIP.
     */
    public DisassociateAddress(Signer signer, boolean vpc, String addressIdentifier) {
        super(signer);
        setQueryParam("Action", "DisassociateAddress");
        // VPC addresses are named by AssociationId and EC2-classic ones by PublicIp. The boolean
        // picks which parameter name carries the identifier.
        setQueryParam(vpc ? "AssociationId" : "PublicIp", addressIdentifier);
    }

    /**
     * Disassociates an EIP address from its instance.
     *
     * @throws IOException
     */
    public void call() throws IOException {
        // Returns nothing. Errors surface only through validate().
        sendWithRetry().validate();
    }
}
