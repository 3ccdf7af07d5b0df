// Stand-in for the bottom-sheet dialog library l.a.a (not served by any registry; shrunk
// names kept as called): the listener told which item was clicked.
package l.a.a;

public interface c {
    void a(b item);
}
