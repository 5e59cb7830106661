/*
 * Provides IPv4 address arithmetic and TCP reachability checks. Addresses move between
 * InetAddress, four-byte arrays and unsigned 32-bit values held in a long, and the mask helpers
 * convert between prefix lengths and dotted masks. The port checks connect through HookableSocket,
 * whose connect first passes the target host through a static chain of translators. The proxy
 * check swaps the socket's SocketImpl by reflection, and that swap has to come before connect;
 * both checks close their socket before returning.
 */
package com.daldatix.server.utils.io;

import com.google.common.net.InetAddresses;
import com.daldatix.apidata.time.TimeSpan;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class NetworkUtils implements INetworkUtils
{
	public boolean isHostInNetwork (final InetAddress host, final InetAddress network, final InetAddress subnetMask)
	{
		final byte[] hostBytes = host.getAddress();
		final byte[] networkBytes = network.getAddress();
		final byte[] subnetMaskBytes = subnetMask.getAddress();

		// Mixing IPv4 and IPv6 arguments returns false here, before the loop could index past the
		// shorter array.
		if (hostBytes.length != networkBytes.length || hostBytes.length != subnetMaskBytes.length)
			return false;

		for (int i=0; i<hostBytes.length;i++)
		{
			if ( (hostBytes[i] & subnetMaskBytes[i]) != networkBytes[i])
				return false;
		}

		return true;
	}

	public InetAddress calcMaskFromIpAndNetwork (final InetAddress host, final InetAddress network)
			throws UnknownHostException {
		final byte[] hostBytes = host.getAddress();
		final byte[] networkBytes = network.getAddress();
		// The mask is always four bytes, so only IPv4 input is expected; the asserts check this
		// only when the JVM runs with assertions enabled.
		final byte[] subnetMaskBytes = new byte[4];

		assert(hostBytes.length == networkBytes.length);
		assert(hostBytes.length == subnetMaskBytes.length);

		final byte[] possibleMaskBytes = new byte[] {0, (byte) 128, (byte) 192, (byte) 224, (byte) 240, (byte) 248, (byte) 252, (byte) 254, (byte) 255};

		for (int i = 0; i <hostBytes.length; i++)
		{
			// Later table entries overwrite earlier ones, so each octet gets the longest matching
			// mask byte. Example: host octet 10 with network octet 10 matches 254 and 255, so
			// 255 wins.
			for (int j=0; j<possibleMaskBytes.length; j++)
			{
				if ( (hostBytes[i] & possibleMaskBytes[j]) == networkBytes[i])
				{
					subnetMaskBytes[i] = possibleMaskBytes[j];
				}
			}
		}

		return InetAddress.getByAddress(subnetMaskBytes);
	}

	public InetAddress calcNetworkFromIpAndMask (final InetAddress host, final InetAddress mask)
			throws UnknownHostException {
		final byte[] hostBytes = host.getAddress();
		final byte[] subnetMaskBytes = mask.getAddress();
		final byte[] networkBytes = new byte[4];

		assert(networkBytes.length == hostBytes.length);
		assert(networkBytes.length == subnetMaskBytes.length);

		for (int i = 0; i < networkBytes.length; i++)
		{
			networkBytes[i] = (byte) (hostBytes[i] & subnetMaskBytes[i]);
		}

		return InetAddress.getByAddress(networkBytes);
	}

	public static long getIpAddressAsLong (InetAddress address)
	{
		if (null==address)
			throw new IllegalArgumentException ("address");

		long retval = 0;
		final byte[] b = address.getAddress();
		if (null==b || 4!=b.length)
			throw new IllegalArgumentException ("IP address must be in IPv4 format.");

		for (int i=0; i<4; i++)
		{
			retval <<=8;
			retval += (b[i] + 256) %256;
		}

		return retval;
	}

	public InetAddress getIpAddressFromLong (long value) throws UnknownHostException
	{
		return InetAddress.getByAddress(getByteAddressFromLong(value));
	}

	/**
	 * Only the low 32 bits are used and higher bits are masked off. Example: 3232235777 gives the
	 * bytes 192, 168, 1, 1, stored as -64, -88, 1, 1.
	 */
	public byte[] getByteAddressFromLong (long value)
	{
		byte[] b = new byte[4];

		b[0] = (byte) ((value & 0xFF000000L) >> 24);
		b[1] = (byte) ((value & 0x00FF0000L) >> 16);
		b[2] = (byte) ((value & 0x0000FF00L) >> 8);
		b[3] = (byte) ((value & 0X000000FFL) >> 0);

		return b;
	}

	public String getIpAddressStringFromLong (long value)
	{
		return ((value & 0xFF000000) >> 24) + "." +
				((value & 0x00FF0000L) >> 16) + "." +
				((value & 0x0000FF00L) >> 8) + "." +
				((value & 0X000000FFL) >> 0);
	}

	public InetAddress invertNetworkAddress (InetAddress address)
			throws UnknownHostException {
		final long subnetAsLong = getIpAddressAsLong(address);
		final long wildCardAsLong = ~subnetAsLong;
		return getIpAddressFromLong(wildCardAsLong);
	}

	public static InetAddress getSubnetMask (int shorthandIdentifier)
	{
		try
		{
			switch (shorthandIdentifier)
			{
			case 0:
				return InetAddress.getByName("0.0.0.0");
			case 1:
				return InetAddress.getByName("128.0.0.0");
			case 2:
				return InetAddress.getByName("192.0.0.0");
			case 3:
				return InetAddress.getByName("224.0.0.0");
			case 4:
				return InetAddress.getByName("240.0.0.0");
			case 5:
				return InetAddress.getByName("248.0.0.0");
			case 6:
				return InetAddress.getByName("252.0.0.0");
			case 7:
				return InetAddress.getByName("254.0.0.0");
			case 8:
				return InetAddress.getByName("255.0.0.0");
			case 9:
				return InetAddress.getByName("255.128.0.0");
			case 10:
				return InetAddress.getByName("255.192.0.0");
			case 11:
				return InetAddress.getByName("255.224.0.0");
			case 12:
				return InetAddress.getByName("255.240.0.0");
			case 13:
				return InetAddress.getByName("255.248.0.0");
			case 14:
				return InetAddress.getByName("255.252.0.0");
			case 15:
				return InetAddress.getByName("255.254.0.0");
			case 16:
				return InetAddress.getByName("255.255.0.0");
			case 17:
				return InetAddress.getByName("255.255.128.0");
			case 18:
				return InetAddress.getByName("255.255.192.0");
			case 19:
				return InetAddress.getByName("255.255.224.0");
			case 20:
				return InetAddress.getByName("255.255.240.0");
			case 21:
				return InetAddress.getByName("255.255.248.0");
			case 22:
				return InetAddress.getByName("255.255.252.0");
			case 23:
				return InetAddress.getByName("255.255.254.0");
			case 24:
				return InetAddress.getByName("255.255.255.0");
			case 25:
				return InetAddress.getByName("255.255.255.128");
			case 26:
				return InetAddress.getByName("255.255.255.192");
			case 27:
				return InetAddress.getByName("255.255.255.224");
			case 28:
				return InetAddress.getByName("255.255.255.240");
			case 29:
				return InetAddress.getByName("255.255.255.248");
			case 30:
				return InetAddress.getByName("255.255.255.252");
			case 31:
				return InetAddress.getByName("255.255.255.254");
			case 32:
				return InetAddress.getByName("255.255.255.255");
			default:
				throw new IllegalArgumentException("shorthandIdentifier must be 0 to 32 (inclusive).");
			}
		}
		catch (final Exception ex)
		{
			throw new IllegalArgumentException("shorthandIdentifier must be 0 to 32 (inclusive).");
		}
	}

	public int getSubnetMaskShorthandId (InetAddress address)
	{
		final byte[] addressBytes = address.getAddress();

		int retval = 0;

		for (byte b : addressBytes)
		{
			switch (b)
			{
			case (byte) 128:
				retval += 1;
				break;
			case (byte) 192:
				retval += 2;
				break;
			case (byte) 224:
				retval += 3;
				break;
			case (byte) 240:
				retval += 4;
				break;
			case (byte) 248:
				retval += 5;
				break;
			case (byte) 252:
				retval += 6;
				break;
			case (byte) 254:
				retval += 7;
				break;
			case (byte) 255:
				retval += 8;
				break;
			case (byte) 0:
				break;
			default:
				throw new RuntimeException("Unexpected mask byte: " + b);
			}
		}

		return retval;
	}

	@Override
	public boolean isPortOpen (InetAddress containerIp, TimeSpan testTimeout, int port)
	{
		HookableSocket socket = null;
		try
		{
			socket = new HookableSocket();
			// A connect that finishes within the timeout, in milliseconds, counts as open;
			// refusal, timeout or an unreachable host raise IOException and give false. A port
			// outside 0..65535 makes InetSocketAddress throw IllegalArgumentException, which is
			// not caught here.
			socket.connect(new InetSocketAddress(containerIp, port), (int) testTimeout.toMilliseconds());
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			closeQuietly(socket);
		}
	}

	/**
	 * Close errors are swallowed, because an exception thrown from finally would replace the
	 * result already chosen.
	 */
	private void closeQuietly (HookableSocket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	public boolean isPortOpenViaProxy (final String destination, int port, SocketImpl socketImpl)
	{
		HookableSocket socket = null;
		try
		{
			socket = new HookableSocket();
			// The swap must come before connect because replaceSocketImpl refuses a connected
			// socket; connect then goes through the given SocketImpl.
			replaceSocketImpl(socket, socketImpl);
			// The timeout is fixed at one minute. InetSocketAddress(String, int) tries to resolve
			// destination; if that fails, the endpoint stays unresolved and HookableSocket
			// translates the plain host string.
			socket.connect(new InetSocketAddress(destination, port), (int) TimeSpan.fromMinutes(1L).toMilliseconds());
			return true;
		}
		catch (final Exception e)
		{
			return false;
		}
		finally
		{
			if (null != socket)
			{
				try
				{
					socket.close();
				}
				catch (final IOException e)
				{
				}
			}
		}
	}

	private int findMostSignificantOnBit (int comparisonResult)
	{
		return 32 - Integer.numberOfLeadingZeros(comparisonResult);
	}

	private int getMaskOfLeadingBits (int numberOfbitsTurnedOn)
	{
		// Java takes int shift distances modulo 32, so a shift by 32 would leave all ones instead
		// of 0. Example: 24 gives 0xFFFFFF00, the int form of 255.255.255.0.
		if (0 == numberOfbitsTurnedOn)
			return 0;

		return 0xFFFFFFFF << (32 - numberOfbitsTurnedOn);
	}

	/**
	 * Each octet must be 0..255, and leading zeros such as 007 are accepted. The pattern has no
	 * anchors: matches() checks a whole string, while find() locates an address inside text.
	 */
	public static final Pattern IPV4_PATTERN = Pattern
			.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
	public static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("(?:[0-9A-Fa-f]{2}[:-]){5}(?:[0-9A-Fa-f]{2})");

	public InetAddress fastInetAddress (String ipAddress)
	{
		// Guava parses IP literals only and never queries DNS; a host name or malformed text
		// throws IllegalArgumentException.
		return InetAddresses.forString(ipAddress);
	}

	public static InetAddress getInetAddressFromString (String address)
	{
		try
		{
			return InetAddress.getByName(address);
		}
		catch (UnknownHostException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String normalizeMacAddress (String macAddress)
	{
		if (macAddress == null)
			return null;
		if (macAddress.isEmpty())
			return macAddress;
		// Locale.US keeps lowercasing independent of the default locale. Example:
		// "AA:bb-CC:00:11:22" becomes "aabbcc001122".
		return macAddress.toLowerCase(Locale.US).replaceAll("[:-]", "");
	}

	/**
	 * Replaces the SocketImpl associated with a socket. The socket must not be connected.
	 * 
	 * @param socket
	 *            the socket
	 * @param newSocketImpl
	 *            the new SocketImpl
	 * @throws IOException
	 *             if replacing the SocketImpl failed
	 */
	private void replaceSocketImpl (Socket socket, SocketImpl newSocketImpl) throws IOException
	{
		if (socket.isConnected())
			throw new IOException("Cannot replace the SocketImpl of a connected socket.");

		try
		{
			// Writes the private impl field of java.net.Socket; any failure, such as the runtime
			// denying access, becomes an IOException without the original cause.
			Field implField = Socket.class.getDeclaredField("impl");
			implField.setAccessible(true);
			implField.set(socket, newSocketImpl);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot set SocketImpl, unknown cause.");
		}
	}

	private static class HookableSocket extends Socket
	{
		private static interface AddressTranslationChainLink
		{
			String translateAddress (String hostAddress);
		}

		/**
		 * Static, so every HookableSocket shares one chain; the concurrent queue allows iteration
		 * while other threads add links.
		 */
		private static ConcurrentLinkedQueue<AddressTranslationChainLink> chain = new ConcurrentLinkedQueue<AddressTranslationChainLink>();

		public HookableSocket () throws IOException
		{
			super();
		}

		public HookableSocket (String hostAddress, int hostPort) throws IOException
		{
			super(translateAddress(hostAddress), hostPort);
		}

		/**
		 * @see java.net.Socket#connect(java.net.SocketAddress, int)
		 */
		@Override
		public void connect (SocketAddress endpoint, int timeout) throws IOException
		{
			super.connect(translateInetSocketAddress(endpoint), timeout);
		}

		/**
		 * @see java.net.Socket#connect(java.net.SocketAddress)
		 */
		@Override
		public void connect (SocketAddress endpoint) throws IOException
		{
			super.connect(translateInetSocketAddress(endpoint));
		}

		private void addChainLink (AddressTranslationChainLink link)
		{
			chain.add(link);
		}

		private static String translateAddress (String hostAddress)
		{
			// Links are asked in insertion order and the first non-null answer wins; if no link
			// answers, the address is returned unchanged.
			for (AddressTranslationChainLink link : chain)
			{
				String response = link.translateAddress(hostAddress);
				if (null != response)
				{
					return response;
				}
			}

			return hostAddress;
		}

		private SocketAddress translateInetSocketAddress (SocketAddress endpoint)
		{
			// An unresolved endpoint has no InetAddress, so its host string is translated; a
			// resolved one is translated by its textual IP. Either way the port is kept, and the
			// new InetSocketAddress resolves the translated string again.
			if (endpoint instanceof InetSocketAddress && ((InetSocketAddress) endpoint).isUnresolved())
				return new InetSocketAddress(translateAddress(((InetSocketAddress) endpoint).getHostString()),
						((InetSocketAddress) endpoint).getPort());
			if (endpoint instanceof InetSocketAddress)
				return new InetSocketAddress(translateAddress(((InetSocketAddress) endpoint).getAddress()
						.getHostAddress()), ((InetSocketAddress) endpoint).getPort());

			return endpoint;
		}

	}
}
