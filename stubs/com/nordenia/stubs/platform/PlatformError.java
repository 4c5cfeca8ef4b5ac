package com.nordenia.stubs.platform;

/**
 * Stand-in for the platform server (see PlatformServer), written from the library's callers: an error the
 * server answers with. The code is one of the "LeapCentral" codes the library turns into its
 * LFDK_ERROR__* texts (leaplibrary impl/LocalizedString), e.g. 6 e-mail in use, 9 account does not exist,
 * 22 credentials not valid, 116 activation key not valid, 301 feed not found.
 */
public class PlatformError extends Exception {

	private static final long serialVersionUID = 1L;

	public final int code;

	public PlatformError(int code, String text) {
		super(text);
		this.code = code;
	}

	/** The JSON-RPC error message; JSONRPCClientImpl reads the code between its first two commas. */
	String rpcMessage() {
		return "LeapCentral, " + code + ", " + getMessage();
	}
}
