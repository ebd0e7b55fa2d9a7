/*
 * Builds an EC2 DescribeSnapshots query and returns its results as a lazily paged Iterable of
 * Snapshot. Builder methods store filters, flags and id lists. call() writes the ids as numbered
 * parameters, then fetches and validates the first page at once. It returns an Iterable whose
 * iterators read that page and fetch later pages on demand with each response's nextToken. A
 * failure on the first page surfaces from call() as IOException; a failure on a later page
 * surfaces from hasNext or next as RuntimeException.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public final class DescribeSnapshots extends EC2Request<DescribeSnapshots> {

    private boolean pageResults = true; // true by default, but can be disabled if a specific snapshot ID is added as a filter

    /**
     * Filter names usable as the key of addFilter; FILTER_SNAPSHOTID also stops call() from asking
     * for paged results.
     */
    public static final String FILTER_DESCRIPTION = "description";
    public static final String FILTER_OWNERALIAS = "owner-alias";
    public static final String FILTER_OWNERID = "owner-id";
    public static final String FILTER_PROGRESS = "progress";
    public static final String FILTER_SNAPSHOTID = "snapshot-id";
    public static final String FILTER_STARTTIME = "start-time";
    public static final String FILTER_STATUS = "status";
    public static final String FILTER_TAG = "tag";
    public static final String FILTER_TAGKEY = "tag-key";
    public static final String FILTER_TAGVALUE = "tag-value";
    public static final String FILTER_VOLUMEID = "volume-id";
    public static final String FILTER_VOLUMESIZE = "volume-size";

    public DescribeSnapshots(Signer signer) {
        super(signer);
        setQueryParam("Action", "DescribeSnapshots");
    }

    @NotNull
    public DescribeSnapshots addFilter(String key, String value) {
        return addFilter(key, Collections.singletonList(value));
    }

    @NotNull
    @Override
    public DescribeSnapshots addFilter(String key, List<String> values) {
        // A snapshot-id filter clears pageResults, so call() sends no MaxResults; nothing turns
        // the flag back on for this object.
        if (pageResults && FILTER_SNAPSHOTID.equals(key))
            pageResults = false;
        return super.addFilter(key, values);
    }

    public DescribeSnapshots setDryRun(boolean dryRun) {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    private List<String> restorableByIds = new ArrayList<>(1);

    public DescribeSnapshots addRestorableById(String accountId) {
        restorableByIds.add(accountId);
        return this;
    }

    private List<String> snapshotIds = new ArrayList<>(1);

    public DescribeSnapshots addSnapshotId(String snapshotId) {
        snapshotIds.add(snapshotId);
        return this;
    }

    private List<String> ownerIds = new ArrayList<>(1);

    public DescribeSnapshots addOwnerIds(String ownerId) {
        ownerIds.add(ownerId);
        return this;
    }

    public Iterable<Snapshot> call() throws IOException {
        // Ids are only buffered until here, and indices restart at 1 for each list, e.g. two
        // snapshot ids and one owner give SnapshotId.1, SnapshotId.2 and Owner.1. A second call()
        // rewrites the same keys and adds any ids added since.
        int i = 1;
        for (String restorableById : restorableByIds) {
            setQueryParam("RestorableBy." + (i++), restorableById);
        }
        i = 1;
        for (String snapshotId : snapshotIds) {
            setQueryParam("SnapshotId." + (i++), snapshotId);
        }
        i = 1;
        for (String ownerId : ownerIds) {
            setQueryParam("Owner." + (i++), ownerId);
        }

        // Asks for up to 1000 snapshots per page. Each later page uses the nextToken from the
        // previous response.
        // The service refuses MaxResults together with snapshot IDs.
        if (pageResults && snapshotIds.isEmpty())
            setQueryParam("MaxResults", "1000");

        // The first page is fetched eagerly, so call() itself throws when it fails, and every
        // iterator starts from this same response without refetching it.
        final AwsResult firstBatch = sendWithRetry();
        firstBatch.validate();

        return new Iterable<Snapshot>() {
            @Override
            public Iterator<Snapshot> iterator() {
                // Each iterator() call builds an independent cursor, so pages after the first are
                // requested again for each iterator.
                return new Iterator<Snapshot>() {

                    // Token from the most recently read page; hasNext treats null as the last
                    // page.
                    private String nextToken;
                    Iterator<Snapshot> currentBatch;

                    {
                        readBatch(firstBatch);
                    }

                    // Reads one response's token and snapshot items; if several snapshotSet
                    // elements exist, only the last one's items remain in currentBatch.
                    private void readBatch(AwsResult result) {
                        Element describeSnapshotsResult = (Element) result.getDocument().getElementsByTagName("DescribeSnapshotsResponse").item(0);

                        // Read next token
                        nextToken = DomUtils.getChildText(describeSnapshotsResult, "nextToken");

                        // Read content list
                        for (Element snapshotList : DomUtils.getChildElements(describeSnapshotsResult, "snapshotSet")) {
                            List<Snapshot> batch = new ArrayList<>();
                            for (Element snapshot : DomUtils.getChildElements(snapshotList, "item")) {
                                batch.add(new Snapshot(snapshot));
                            }

                            // Replace the current batch with the new batch
                            currentBatch = batch.iterator();
                        }
                    }

                    @Override
                    public boolean hasNext() {
                        // Serves from the current page first; only when it is used up does a
                        // non-null token trigger a request for the next page.
                        if (currentBatch.hasNext())
                            return true;
                        if (nextToken == null)
                            return false;

                        try {
                            AwsResult result = sendWithRetry(nextToken);
                            result.validate();
                            readBatch(result);
                            // Recursion re-checks the new page, so a page with no items but a
                            // further token leads straight to another request instead of ending
                            // iteration.
                            return hasNext(); // Recursive call
                        } catch (IOException e) {
                            throw new RuntimeException("First batch of results was successful, but got an IOException when fetching subsequent results with nextToken " + nextToken, e);
                        }
                    }

                    @Override
                    public Snapshot next() {
                        // hasNext() fetches the next page when needed; its result is ignored, so
                        // with nothing left currentBatch.next() throws NoSuchElementException.
                        hasNext();
                        return currentBatch.next();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

}
