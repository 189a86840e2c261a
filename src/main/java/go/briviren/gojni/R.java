package go.briviren.gojni;

public final class R {
	private R() {
	}
}
