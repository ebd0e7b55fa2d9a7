/*
 * Turns one snapshot element of an EC2 response into typed values: the start time becomes a Date,
 * the percentage progress text a Number, the size an Integer and the encrypted flag a Boolean,
 * while tags are gathered from every tagSet child. All parsing happens in the constructor, so
 * malformed start time, progress or size text fails construction rather than a later getter call.
 */
package com.nortetix.aws.ec2;

import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;

public class Snapshot {
	private static final Logger log = Logger.getLogger(Snapshot.class.getName());
	
	private final String snapshotId;
	private final String volumeId;
	private final String status;
	private final Date startTime;
	private final Number progress; /* "80%" */
	private final String ownerId;
	private final Integer volumeSizeGB;
	private final String description;
	private final Boolean encrypted;
	private final String kmsKeyId;
	private final List<Tag> tags;
	
	Snapshot(Element xml) {
		snapshotId = DomUtils.getChildText(xml, "snapshotId");
		volumeId = DomUtils.getChildText(xml, "volumeId");
		status = DomUtils.getChildText(xml, "status");
		final String startTimeString = DomUtils.getChildText(xml, "startTime");
		// DatatypeConverter parses the xsd:dateTime text, including any zone offset, into a
		// Calendar whose instant becomes the Date.
		startTime = DatatypeConverter.parseDateTime(startTimeString).getTime();
		try {
			final String progress = DomUtils.getChildText(xml, "progress");
			if (StringUtils.isEmpty(progress)) {
				// When StringUtils.isEmpty reports the text empty, progress is set to 0 instead of
				// being parsed.
				this.progress = 0;
			} else {
				// The percent pattern divides by 100 on parse: "80%" gives 0.8 and "100%" gives 1.
				this.progress = new DecimalFormat("#%").parse(progress);
			}
		} catch (ParseException e) {
			// The checked ParseException is wrapped, so text such as "80" without a percent sign
			// surfaces as an unchecked RuntimeException from the constructor.
			throw new RuntimeException(e);
		}
		ownerId = DomUtils.getChildText(xml, "ownerId");
		volumeSizeGB = Integer.valueOf(DomUtils.getChildText(xml, "volumeSize"));
		description = DomUtils.getChildText(xml, "description");
		encrypted = Boolean.valueOf(DomUtils.getChildText(xml, "encrypted"));
		kmsKeyId = DomUtils.getChildText(xml, "kmsKeyId");
		tags = new ArrayList<>(3);
		final Iterable<Element> tagSets = DomUtils.getChildElements(xml, "tagSet");
		// Items from all tagSet children are merged into the single tags list, in the order they
		// are met.
		for (Element tagSet : tagSets) {
			Iterable<Element> items = DomUtils.getChildElements(tagSet, "item");
			for (Element tagElement : items) {
				tags.add(new Tag(tagElement));
			}
		}
	}
	
	public String getSnapshotId() {
		return snapshotId;
	}
	
	public String getVolumeId() {
		return volumeId;
	}
	
	public String getStatus() {
		return status;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public Number getProgress() {
		return progress;
	}
	
	public String getOwnerId() {
		return ownerId;
	}
	
	public Integer getVolumeSizeGB() {
		return volumeSizeGB;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Boolean getEncrypted() {
		return encrypted;
	}
	
	public String getKmsKeyId() {
		return kmsKeyId;
	}
	
	public List<Tag> getTags() {
		return tags;
	}
}
