/*
 * Sends one UDP datagram to port 10011 of a given host, on its own thread. The constructor chosen
 * sets isString, which decides whether run sends the string's bytes or the byte array.
 */
package com.quariza.app.webplayer;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPClient extends Thread {
	public String m_serverIP;
	public String m_text;
	public byte[] sendBytes;
	public boolean isString = false;

	public UDPClient(String strServerIP, String strText) {
		this.m_serverIP = strServerIP;
		this.m_text = strText;
		this.isString = true;
	}

	public UDPClient(String strServerIP, byte[] byteText) {
		this.m_serverIP = strServerIP;
		this.sendBytes = byteText;
		this.isString = false;
	}

	@Override
	public void run() {
		// 1. 将传入的消息转换为字节数组
		// 2. 使用UDP协议发送目标ip（需要临时开辟端口）
		final int TIMEOUT = 3000;
		byte[] bytesToSend;
		Log.e("UDPClient", "run");
		int servPort = 10011;
		if (isString) {
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			bytesToSend = m_text.getBytes();
		} else {
			bytesToSend = sendBytes;
		}

		DatagramSocket socket = null;
		try {
			// Takes either a host name or a literal IP address, and a name lookup can block this
			// thread.
			InetAddress serverAddress = InetAddress.getByName(m_serverIP);
			// An unbound socket gets an ephemeral local port from the system.
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);
			DatagramPacket sendPacket = new DatagramPacket(bytesToSend,
					bytesToSend.length, serverAddress, servPort);
			socket.send(sendPacket);
			socket.close();
		} catch (SocketException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		} finally {
			// Closing here also covers the failure paths. A second close after the one in try has
			// no effect.
			if (socket != null) socket.close();
		}
	}
}
