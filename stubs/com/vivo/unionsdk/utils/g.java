// Stand-in for the game SDK's log helper: prints "tag: message" as one line to standard output.
package com.vivo.unionsdk.utils;

public class g {

	public static void 始(String tag, String message) {
		System.out.println(tag + ": " + message);
	}
}
