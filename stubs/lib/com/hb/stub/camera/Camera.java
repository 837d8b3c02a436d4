// Stand-in for the device's camera and QR decoder: the code in front of the camera is the text of
// the system property "coffee.qr".
package com.hb.stub.camera;

public class Camera {

	/** The text of the QR code in front of the camera; null when nothing is in front of it. */
	public static String scan() {
		return System.getProperty("coffee.qr");
	}
}
