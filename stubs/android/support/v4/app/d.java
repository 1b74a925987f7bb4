// Stand-in for the support library's shrunk pair class (outside code no registry serves under this name).
package android.support.v4.app;

public class d {

	private final Object first;
	private final Object second;

	public d(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object a() {
		return first;
	}

	public Object b() {
		return second;
	}
}
