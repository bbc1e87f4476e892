/*
 * Builds a multipart/form-data request body in memory, made of form fields and one file. The
 * constructor writes the text parts, the file part header, the bytes read from the content Uri and
 * the closing boundary into one byte array. The entity methods then serve that array. Because the
 * file is read in the constructor, IOException comes from there and not from writeTo.
 */
package com.torledex.droid.api;

import android.net.Uri;

import com.torledex.droid.Globals;
import com.torledex.droid.util.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A multipart/form-data body: each pair as a text part, then the bytes behind the Uri as the file
 * part with the given name. The body is built once, so the entity is repeatable.
 */
public class MIMEFileUploadEntity extends AbstractHttpEntity {

	private final byte[] body;

	public MIMEFileUploadEntity(List<NameValuePair> pairs, String name, Uri data) throws IOException {
		// The boundary is a fixed prefix plus the current time in hex. For example, 1000 ms gives
		// ----TorleDexBoundary3e8.
		String boundary = "----TorleDexBoundary" + Long.toHexString(System.currentTimeMillis());
		setContentType("multipart/form-data; boundary=" + boundary);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (NameValuePair pair : pairs) {
			write(out, "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
					+ pair.getValue() + "\r\n");
		}
		String fileName = data.getLastPathSegment() != null ? data.getLastPathSegment() : name;
		write(out, "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n");
		// The ContentResolver opens both content: and file: Uris.
		InputStream in = Globals.appContext.getContentResolver().openInputStream(data);
		try {
			Helper.copyStreamToStream(in, out, 16384);
		} finally {
			in.close();
		}
		// The CRLF ends the file bytes, and the boundary with two trailing dashes closes the body.
		write(out, "\r\n--" + boundary + "--\r\n");
		body = out.toByteArray();
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// The length is known exactly, so a Content-Length can be sent instead of a chunked body.
		return body.length;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(body);
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(body);
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}
}
