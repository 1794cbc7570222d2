/*
 * Stand-in for a KNX line behind a KNXnet/IP gateway (no such device here): a loopback KNXnet/IP
 * tunnelling server whose group addresses hold KNX 2-byte float values.
 */
package de.selnenia.ewms.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.KNXException;
import tuwien.auto.calimero.dptxlator.DPTXlator2ByteFloat;

/**
 * Answers tunnelling connects (other connection types are refused), connection state and
 * disconnect requests, confirms each link-layer request, answers group value reads of the group
 * addresses set with {@link #setGroupValue(String, double)} and keeps group value writes.
 */
public class KnxPeer implements AutoCloseable {

	private static final int CONNECT_REQ = 0x0205;
	private static final int CONNECT_RES = 0x0206;
	private static final int CONNECTIONSTATE_REQ = 0x0207;
	private static final int CONNECTIONSTATE_RES = 0x0208;
	private static final int DISCONNECT_REQ = 0x0209;
	private static final int DISCONNECT_RES = 0x020A;
	private static final int TUNNELING_REQ = 0x0420;
	private static final int TUNNELING_ACK = 0x0421;

	private static final int TUNNEL_CONNECTION = 0x04;
	private static final int E_CONNECTION_ID = 0x21;
	private static final int E_CONNECTION_TYPE = 0x22;

	private static final int L_DATA_REQ = 0x11;
	private static final int L_DATA_CON = 0x2E;
	private static final int L_DATA_IND = 0x29;
	private static final int GROUP_READ = 0x000;
	private static final int GROUP_RESPONSE = 0x040;
	private static final int GROUP_WRITE = 0x080;

	/** Individual address of the device that answers, 1.1.1. */
	private static final int DEVICE_ADDRESS = 0x1101;

	private final DatagramSocket socket;
	private final Map<Integer, Double> groupValues = new ConcurrentHashMap<>();
	/** Data endpoint of each open tunnel by channel id. */
	private final Map<Integer, InetSocketAddress> tunnels = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> sendSequences = new ConcurrentHashMap<>();
	private int nextChannel = 1;

	public KnxPeer() throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread receiver = new Thread(this::receive, "knx-peer");
		receiver.setDaemon(true);
		receiver.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void setGroupValue(String groupAddress, double value) throws KNXException {
		groupValues.put(new GroupAddress(groupAddress).getRawAddress(), value);
	}

	/**
	 * The value of the group address, or null if it has none.
	 */
	public Double getGroupValue(String groupAddress) throws KNXException {
		return groupValues.get(new GroupAddress(groupAddress).getRawAddress());
	}

	@Override
	public void close() {
		socket.close();
	}

	private void receive() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(buffer, (InetSocketAddress) packet.getSocketAddress());
			} catch (IOException | RuntimeException e) {
				// closed, or a packet that is not understood
			}
		}
	}

	private void handle(byte[] packet, InetSocketAddress sender) throws IOException {
		int serviceType = word(packet, 2);
		switch (serviceType) {
		case CONNECT_REQ: {
			InetSocketAddress control = endpoint(packet, 6, sender);
			InetSocketAddress data = endpoint(packet, 14, sender);
			if ((packet[23] & 0xff) != TUNNEL_CONNECTION) {
				send(CONNECT_RES, new byte[] { 0, (byte) E_CONNECTION_TYPE }, control);
				return;
			}
			int channel;
			synchronized (this) {
				channel = nextChannel++ & 0xff;
			}
			tunnels.put(channel, data);
			sendSequences.put(channel, 0);
			byte[] body = new byte[] { (byte) channel, 0, 8, 1, 127, 0, 0, 1, (byte) (getPort() >> 8), (byte) getPort(),
					4, 4, 0x11, (byte) 0xFF };
			send(CONNECT_RES, body, control);
			return;
		}
		case CONNECTIONSTATE_REQ: {
			int channel = packet[6] & 0xff;
			int status = tunnels.containsKey(channel) ? 0 : E_CONNECTION_ID;
			send(CONNECTIONSTATE_RES, new byte[] { (byte) channel, (byte) status }, endpoint(packet, 8, sender));
			return;
		}
		case DISCONNECT_REQ: {
			int channel = packet[6] & 0xff;
			tunnels.remove(channel);
			sendSequences.remove(channel);
			send(DISCONNECT_RES, new byte[] { (byte) channel, 0 }, endpoint(packet, 8, sender));
			return;
		}
		case TUNNELING_REQ: {
			int channel = packet[7] & 0xff;
			InetSocketAddress data = tunnels.get(channel);
			if (data == null) {
				return;
			}
			send(TUNNELING_ACK, new byte[] { 4, (byte) channel, packet[8], 0 }, data);
			int length = word(packet, 4);
			byte[] cemi = new byte[length - 10];
			System.arraycopy(packet, 10, cemi, 0, cemi.length);
			if ((cemi[0] & 0xff) == L_DATA_REQ) {
				linkDataRequest(channel, cemi);
			}
			return;
		}
		default:
			// acknowledgements of our tunnelling requests need no answer
		}
	}

	private void linkDataRequest(int channel, byte[] cemi) throws IOException {
		// confirm the request: same frame, no error
		byte[] confirmation = cemi.clone();
		confirmation[0] = (byte) L_DATA_CON;
		int frame = 2 + (cemi[1] & 0xff);
		confirmation[frame] &= (byte) 0xFE;
		tunnel(channel, confirmation);

		boolean groupDestination = (cemi[frame + 1] & 0x80) != 0;
		int destination = word(cemi, frame + 4);
		int npduLength = cemi[frame + 6] & 0xff;
		int apci = ((cemi[frame + 7] & 0x03) << 8 | (cemi[frame + 8] & 0xff)) & 0x3C0;
		if (!groupDestination) {
			return;
		}
		try {
			DPTXlator2ByteFloat translator = new DPTXlator2ByteFloat(DPTXlator2ByteFloat.DPT_RAIN_AMOUNT);
			if (apci == GROUP_READ && groupValues.containsKey(destination)) {
				translator.setValue(groupValues.get(destination));
				byte[] value = translator.getData();
				byte[] indication = { (byte) L_DATA_IND, 0, (byte) 0xBC, (byte) 0xE0, (byte) (DEVICE_ADDRESS >> 8),
						(byte) DEVICE_ADDRESS, (byte) (destination >> 8), (byte) destination, 3, 0, (byte) GROUP_RESPONSE,
						value[0], value[1] };
				tunnel(channel, indication);
			} else if (apci == GROUP_WRITE && npduLength == 3) {
				translator.setData(new byte[] { cemi[frame + 9], cemi[frame + 10] });
				groupValues.put(destination, translator.getNumericValue());
			}
		} catch (KNXException e) {
			// a value out of the float's range is not answered
		}
	}

	private void tunnel(int channel, byte[] cemi) throws IOException {
		InetSocketAddress data = tunnels.get(channel);
		Integer sequence = sendSequences.get(channel);
		if (data == null || sequence == null) {
			return;
		}
		sendSequences.put(channel, (sequence + 1) & 0xff);
		byte[] body = new byte[4 + cemi.length];
		body[0] = 4;
		body[1] = (byte) channel;
		body[2] = (byte) (int) sequence;
		System.arraycopy(cemi, 0, body, 4, cemi.length);
		send(TUNNELING_REQ, body, data);
	}

	private void send(int serviceType, byte[] body, InetSocketAddress to) throws IOException {
		int length = 6 + body.length;
		byte[] packet = new byte[length];
		packet[0] = 6;
		packet[1] = 0x10;
		packet[2] = (byte) (serviceType >> 8);
		packet[3] = (byte) serviceType;
		packet[4] = (byte) (length >> 8);
		packet[5] = (byte) length;
		System.arraycopy(body, 0, packet, 6, body.length);
		socket.send(new DatagramPacket(packet, length, to));
	}

	/**
	 * The endpoint of the host protocol address information at the index; the sender when it is
	 * left empty (network address translation).
	 */
	private static InetSocketAddress endpoint(byte[] packet, int index, InetSocketAddress sender) throws IOException {
		byte[] address = { packet[index + 2], packet[index + 3], packet[index + 4], packet[index + 5] };
		int port = word(packet, index + 6);
		InetAddress inetAddress = InetAddress.getByAddress(address);
		return inetAddress.isAnyLocalAddress() || port == 0 ? sender : new InetSocketAddress(inetAddress, port);
	}

	private static int word(byte[] bytes, int index) {
		return (bytes[index] & 0xff) << 8 | (bytes[index + 1] & 0xff);
	}
}
