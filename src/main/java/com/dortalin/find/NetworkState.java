/*
 * Two static checks: isAvailable tests only the external storage state, and canDownload adds a
 * scan of the network interfaces for one that is up and is not loopback.
 */
package com.dortalin.find;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the audio cache may do now: keep files (its storage is mounted) and start downloads (a
 * network connection is up).
 */
public class NetworkState {

	/**
	 * The external storage that holds the cached files is mounted.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * The storage is there and a network interface other than loopback is up.
	 */
	public static boolean canDownload() {
		if( !isAvailable() ) {
			return false;
		}
		try {
			for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
				if( ni.isUp() && !ni.isLoopback() ) {
					return true;
				}
			}
		} catch( SocketException | NullPointerException e ) {
			// no interfaces to list
		}
		// A listing that fails or finds nothing counts as no connection.
		return false;
	}
}
