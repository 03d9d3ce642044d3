// Stands in for the device's OpenGL ES 1.x driver: a GL10 that draws nothing and answers only what
// the game reads back (new texture names; glReadPixels gives the whole screen in one colour).
package com.belratix.host.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLDevice {
	/** the colour of every pixel read back: a grass green, as red, green, blue, alpha bytes */
	public static final byte[] SCREEN_RGBA = { (byte) 0x6a, (byte) 0x9f, (byte) 0x4b, (byte) 0xff };

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			private int lastTextureName;

			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("glGenTextures")) {
					// (int n, int[] textures, int offset) or (int n, IntBuffer textures)
					int n = (Integer) args[0];
					for (int i = 0; i < n; i++) {
						if (args[1] instanceof int[]) {
							((int[]) args[1])[(Integer) args[2] + i] = ++lastTextureName;
						} else {
							((IntBuffer) args[1]).put(i, ++lastTextureName);
						}
					}
				} else if (name.equals("glReadPixels")) {
					fill(args[6], (Integer) args[2] * (Integer) args[3]);
				} else if (method.getDeclaringClass() == Object.class) {
					return objectMethod(proxy, name, args);
				}
				// Every other call does nothing and returns false, 0, 0f or null. So glGetString
				// gives null and glGetIntegerv leaves its array unchanged, whereas a real driver
				// returns its strings and fills in the values.
				return defaultValue(method.getReturnType());
			}
		});
	}

	private static void fill(Object buffer, int pixels) {
		if (buffer instanceof IntBuffer) {
			// bytes R, G, B, A read as a little-endian int
			int pixel = (SCREEN_RGBA[3] & 0xff) << 24 | (SCREEN_RGBA[2] & 0xff) << 16 | (SCREEN_RGBA[1] & 0xff) << 8 | (SCREEN_RGBA[0] & 0xff);
			IntBuffer ints = (IntBuffer) buffer;
			for (int i = 0; i < pixels; i++) {
				ints.put(i, pixel);
			}
		} else if (buffer instanceof ByteBuffer) {
			ByteBuffer bytes = (ByteBuffer) buffer;
			for (int i = 0; i < pixels * 4; i++) {
				bytes.put(i, SCREEN_RGBA[i % 4]);
			}
		}
	}

	private static Object objectMethod(Object proxy, String name, Object[] args) {
		if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		return "GLDevice";
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		} else if (type == float.class) {
			return 0f;
		}
		return null;
	}
}
