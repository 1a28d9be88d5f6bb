/*
 * Applet that connects to port 5555 on the host it was loaded from, reads one serialized
 * SimpleResponse when started and prints its code and message to the console. destroy closes the
 * socket, and paint draws a fixed text. The object stream resolves only SimpleResponse and rejects
 * any other class name with InvalidClassException before that class is loaded.
 */
package com.valbetro.display.web;

import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import javax.swing.JApplet;

/*
 *<HTML>
<BODY>
<APPLET CODE="com.valbetro.v.web.PopApplet" WIDTH=300 HEIGHT=35>
</APPLET>
</BODY>
</HTML>
 */

public class PopApplet extends JApplet {
	Socket socket1 = null;
	ObjectInputStream objectStream;

	public PopApplet() {
	}

	public void init() {
		try { 

			socket1 = new Socket(getCodeBase().getHost(), 5555);
			InputStream in = socket1.getInputStream();
			objectStream = new ObjectInputStream(in) {
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!SimpleResponse.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in stream");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (Exception e) {
			System.out.println("socket error!" + e);
		}
	}

	public void start() {
		try {
			System.out.println("applet begin read..");
			
			// If init failed, objectStream is null and this throws NullPointerException, which the
			// catch prints. Each later start reads the next object from the same stream.
			SimpleResponse rep = (SimpleResponse) objectStream.readObject();
			System.out.println("applet rep code=" + rep.getRcode() + " msg="
					+ rep.getMsg());
 

		} catch (Exception e) {
			System.out.println("read socket error!" + e);
		}
	}

	public void destroy() {
		try {
			if (socket1 != null) {
				socket1.close();
			}
		} catch (IOException e) {
			System.out.println("socket close error!" + e);
		}
	}

	public String text = "Hello World!";

	public void paint(Graphics g) {
		g.drawString(text, 20, 20);
	}

}
