/*
 * Listens on UDP port 10012 on its own thread and passes each datagram's buffer to
 * MainActivity.receiveHandler as what 0. Any exception, including the one raised when Stops closes
 * the socket, goes to the handler as what 1 with its message. The multicast lock is held only
 * while waiting in receive.
 */
package com.quariza.app.webplayer;

import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UDPReceive extends Thread {
	
	public DatagramSocket socket;
	public boolean listenStatus = false;
	public WifiManager.MulticastLock lock;

	public UDPReceive(WifiManager manager) {

		this.lock = manager.createMulticastLock("UDPTag");
	}

	@Override
	public void run() {
		// 组播服务监听
		try {
			Log.e("UDPRECEIVE", "GETRECEIVE");
			// Setup happens only when no socket exists yet.
			if (socket == null) {
				socket = new DatagramSocket(null);
				// Reuse must be set before binding, so the socket is created unbound.
				socket.setReuseAddress(true);

				socket.bind(new InetSocketAddress(10012));
				listenStatus = true;
				while (listenStatus) {
					// 1472 is the largest UDP payload in a 1500-byte Ethernet frame. A new buffer
					// each time keeps earlier messages unchanged.
					byte[] inBuf = new byte[1472];
					DatagramPacket inPacket = new DatagramPacket(inBuf,
							inBuf.length);

					lock.acquire();
					try {
						socket.receive(inPacket);
					} finally {
						lock.release();
					}
					Message msgMessage = new Message();

					Log.e("UDPRECEIVE", "GETMessage");
					// The whole buffer is passed, not trimmed to getLength.
					byte[] recByte = inPacket.getData();
					msgMessage.what=0;
					msgMessage.obj = recByte;
					MainActivity.receiveHandler.sendMessage(msgMessage);
				}

			}

		} catch (Exception e) {
			Message msg = new Message();
	        msg.what = 1;
	        msg.obj = e.getMessage();
	        MainActivity.receiveHandler.sendMessage(msg);
		}

	}

	/**
	 * Closing the socket makes a blocked receive throw, which ends the loop.
	 */
	public void Stops() {
		if (socket != null) {
			socket.close();
			socket = null;
			this.interrupt();
		}
	}
}
