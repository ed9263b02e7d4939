package net.risesoft.y9.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Stand-in for the outside helper library this code imports (no registry serves it): 本机地址辅助类：取第一个非回环的内网 IPv4 地址，没有时取 InetAddress.getLocalHost()。
 */
public class InetAddressUtil
{
    public static InetAddress getLocalAddress() throws Exception
    {
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements())
        {
            NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
            if (!ni.isUp() || ni.isLoopback())
            {
                continue;
            }
            Enumeration addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements())
            {
                InetAddress address = (InetAddress) addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && address.isSiteLocalAddress())
                {
                    return address;
                }
            }
        }
        return InetAddress.getLocalHost();
    }
}
