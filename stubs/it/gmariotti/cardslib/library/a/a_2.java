// Stand-in for the card library's card class: holds the context, fills the inflated content in
// a(parent, view) (overridden by subclasses) and keeps an optional click listener.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class a_2 {

    /** Called when the card is clicked. */
    public interface a_3 {
        void a();
    }

    protected Context t;
    private a_3 clickListener;

    public a_2(Context context) {
        t = context;
    }

    /** Fills the card's content; parent is the card view, view the inflated content layout. */
    public void a(ViewGroup parent, View view) {
    }

    /** Sets the click listener. */
    public void a(a_3 listener) {
        clickListener = listener;
    }

    public a_3 getOnClickListener() {
        return clickListener;
    }
}
