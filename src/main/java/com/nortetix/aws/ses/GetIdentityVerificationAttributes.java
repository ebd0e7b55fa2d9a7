package com.nortetix.aws.ses;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The verification status (Pending, Success, Failed, ...) of addresses and domains SES knows. */
public class GetIdentityVerificationAttributes extends SESRequest<GetIdentityVerificationAttributes> {
    public GetIdentityVerificationAttributes(Signer signer, String... identities) {
        super(signer);
        setQueryParam("Action", "GetIdentityVerificationAttributes");
        for (int i = 0; i < identities.length; i++) setQueryParam("Identities.member." + (i + 1), identities[i]);
    }

    /** Identity to its VerificationStatus; identities SES does not know are left out. */
    public Map<String, String> call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();
        Map<String, String> statuses = new LinkedHashMap<>();
        NodeList entries = result.getDocument().getElementsByTagNameNS("*", "entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            for (Element value : DomUtils.getChildElements(entry, "value")) {
                statuses.put(DomUtils.getChildText(entry, "key"), DomUtils.getChildText(value, "VerificationStatus"));
            }
        }
        return statuses;
    }
}
