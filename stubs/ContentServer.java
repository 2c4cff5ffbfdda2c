/*
 * Stand-in for the content server that the app finds on the local network (a program on a PC of
 * the same network, which can't be had here). It does the two things the app asks of it:
 *  - answers the app's discovery datagram (UDP port 10011, beginning 0x57 0x13) with one datagram
 *    to the sender's address, port 10012: 0x57 0x13, a header up to byte 10, then this machine's
 *    IPv4 addresses that are not loopback, comma-separated, each with ":PORT" unless PORT is 80;
 *  - serves FOLDER over HTTP on PORT, reading '\' in a request path as '/'
 *    (the app asks for http://ADDRESS/\res.txt and http://ADDRESS/\css\a.css).
 *
 * Start: java stubs/ContentServer.java FOLDER PORT   (PORT 0 takes a free port; the first line
 * printed names the port in use)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.StringJoiner;

public class ContentServer {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
		ServerSocket http = new ServerSocket(Integer.parseInt(args[1]));
		int port = http.getLocalPort();
		DatagramSocket udp = new DatagramSocket(10011);
		new Thread(() -> answerDiscovery(udp, port)).start();
		System.out.println("serving " + folder + " on port " + port);
		while (true) {
			Socket client = http.accept();
			new Thread(() -> serve(client, folder)).start();
		}
	}

	static void answerDiscovery(DatagramSocket udp, int port) {
		byte[] buffer = new byte[1472];
		while (true) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				udp.receive(request);
				if (request.getLength() < 2 || buffer[0] != 0x57 || buffer[1] != 0x13) {
					continue;
				}
				String addresses = addresses(port);
				byte[] text = addresses.getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[10 + text.length];
				reply[0] = 0x57;
				reply[1] = 0x13;
				System.arraycopy(text, 0, reply, 10, text.length);
				udp.send(new DatagramPacket(reply, reply.length, request.getAddress(), 10012));
				System.out.println("discovery from " + request.getAddress().getHostAddress() + ": " + addresses);
			} catch (IOException e) {
				System.err.println("discovery: " + e);
			}
		}
	}

	static String addresses(int port) throws IOException {
		StringJoiner list = new StringJoiner(",");
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					list.add(address.getHostAddress() + (port == 80 ? "" : ":" + port));
				}
			}
		}
		return list.toString();
	}

	static void serve(Socket client, Path folder) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String target = in.readLine().split(" ")[1];
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			}
			String name = URLDecoder.decode(target.split("\\?")[0].replace("+", "%2B"), StandardCharsets.UTF_8);
			Path file = folder.resolve(name.replace('\\', '/').replaceFirst("^/+", "")).normalize();
			OutputStream out = client.getOutputStream();
			boolean found = file.startsWith(folder) && Files.isRegularFile(file);
			if (found) {
				byte[] body = Files.readAllBytes(file);
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} else {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\nConnection: close\r\n\r\nnot found".getBytes(StandardCharsets.US_ASCII));
			}
			System.out.println(target + " -> " + (found ? file : "404"));
		} catch (IOException | RuntimeException e) {
			System.err.println("http: " + e);
		}
	}
}
