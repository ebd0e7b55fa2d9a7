package com.nortetix.license.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Finds other copies that use the same license on the local network. Every period each copy
 * multicasts the license's pattern with a random id of its own to the group; a copy that hears
 * the pattern from more other ids in one period than maxInstances - 1 has found a conflict.
 */
public class LicenseConflictChecker
{
    private final byte[] pattern;
    private final int periodMs;
    private final InetAddress group;
    private final int port;
    private final int maxInstances;
    private final long myId = new Random().nextLong();
    private final MulticastSocket socket;

    /**
     * @param networkInterface the interface to multicast on, or null for the system's default
     */
    public LicenseConflictChecker(byte[] pattern, int periodMs, InetAddress group, int port, int maxInstances,
                                  NetworkInterface networkInterface) throws IOException
    {
        this.pattern = pattern.clone();
        this.periodMs = periodMs;
        this.group = group;
        this.port = port;
        this.maxInstances = maxInstances;
        socket = new MulticastSocket(port);
        if(networkInterface != null) socket.setNetworkInterface(networkInterface);
        socket.joinGroup(group);
    }

    /**
     * Announces this copy and listens, period after period, until the thread is interrupted
     * (returns) or a conflict is found (throws).
     */
    public void checkForConflicts() throws LicenseConflictException
    {
        try
        {
            while(!Thread.currentThread().isInterrupted())
            {
                byte[] announcement = ByteBuffer.allocate(8 + pattern.length).putLong(myId).put(pattern).array();
                socket.send(new DatagramPacket(announcement, announcement.length, group, port));
                Set<Long> others = new HashSet<>();
                long end = System.currentTimeMillis() + periodMs;
                for(long left = periodMs; left > 0; left = end - System.currentTimeMillis())
                {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    socket.setSoTimeout((int) left);
                    try
                    {
                        socket.receive(packet);
                    }
                    catch(SocketTimeoutException e)
                    {
                        break;
                    }
                    ByteBuffer received = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                    if(received.remaining() < 8) continue;
                    long id = received.getLong();
                    byte[] theirPattern = new byte[received.remaining()];
                    received.get(theirPattern);
                    if(id != myId && Arrays.equals(theirPattern, pattern)) others.add(id);
                }
                if(others.size() > maxInstances - 1)
                {
                    throw new LicenseConflictException(others.size() + 1 + " copies use a license for " + maxInstances);
                }
            }
        }
        catch(IOException e)
        {
            // The network can't be used for the check: nothing is known about other copies.
        }
        finally
        {
            socket.close();
        }
    }
}
