// Stand-in for the card library's CardViewNative: a support CardView that shows one card. The app
// supplies the card content as layout/card_content, which is inflated into the view.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import it.gmariotti.cardslib.library.a.a_2;

public class CardViewNative extends CardView {

    private a_2 card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        Context context = getContext();
        int layout = context.getResources().getIdentifier("card_content", "layout",
                context.getPackageName());
        View content = LayoutInflater.from(context).inflate(layout, this, false);
        addView(content);
        card.a(this, content);

        // Read after a(...), which may set the listener itself
        final a_2.a_3 listener = card.getOnClickListener();
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.a();
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }
}
