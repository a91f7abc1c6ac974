// Stand-in for the card library's RecyclerView adapter: shows each card of a list in its own
// CardViewNative.
package it.gmariotti.cardslib.library.recyclerview.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.a.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

public class b extends RecyclerView.Adapter<b.CardHolder> {

    public static class CardHolder extends RecyclerView.ViewHolder {
        public CardHolder(CardViewNative view) {
            super(view);
        }
    }

    private final Context context;
    private final List<a_2> cards;

    public b(Context context, List<a_2> cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardViewNative view = new CardViewNative(context);
        int margin = Math.round(6 * context.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        ((CardViewNative) holder.itemView).setCard(cards.get(position));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
