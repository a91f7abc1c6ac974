// Stand-in for the support library's fragment type under its shortened name: what the fragment
// manager stand-in finds by tag and a transaction removes.
package android.support.v4.b;

public interface j {
}
