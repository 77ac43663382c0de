// Stand-in for the promotional links service (not the real one): offers one plain link, opened
// through the MIDlet's platformRequest, and no extra link.
final class Platform {
	static int getLinkState() {
		return 0;
	}

	static boolean hasExtraLink() {
		return false;
	}

	static void openUrl(String url, int kind) {
		try {
			GloftSALL.midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	static void openExtraLink() {
	}
}
