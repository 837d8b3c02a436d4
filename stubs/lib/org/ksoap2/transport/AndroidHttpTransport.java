// Stand-in for ksoap2-android (org.ksoap2.transport), which no registry serves: POSTs the envelope
// with HttpURLConnection and parses the reply into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class AndroidHttpTransport {

	private final String url;
	/**
	 * Ignored here; in ksoap2 it makes the transport keep requestDump and responseDump, which this
	 * class lacks.
	 */
	public boolean debug;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] reply = readAll(in);
			if (code >= 400) {
				try {
					envelope.parse(new ByteArrayInputStream(reply));
				} catch (IOException e) {
					throw new IOException("HTTP " + code + ": " + e.getMessage(), e);
				}
				throw new IOException("HTTP " + code);
			}
			envelope.parse(new ByteArrayInputStream(reply));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in == null) {
			return bytes.toByteArray();
		}
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
