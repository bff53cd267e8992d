/*
 * Base holder for user rows that adds three relation texts and a row click handler. The
 * constructor looks nothing up. bind stores the listener, finds the three texts and registers this
 * holder as the click listener of the item view, so the getters return null until bind has run
 * once.
 */
package tr.net.lorlabex.instagramanalysis.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mts.unf.R;

public class UserRelationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private TextView outgoingText;
    private TextView incomingText;
    private TextView listNumberText;
    private OnItemClickListener listener;


    public UserRelationViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Can run again on a recycled holder; each call replaces the listener and looks the three
     * texts up anew.
     */
    public void bind(OnItemClickListener listener) {
        this.listener = listener;
        outgoingText = (TextView) itemView.findViewById(R.id.tvUserOutgoing);
        incomingText = (TextView) itemView.findViewById(R.id.tvUserIncoming);
        listNumberText = (TextView) itemView.findViewById(R.id.tvUserListNumber);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passes on the clicked view, not an adapter position; the listener is the one from the
        // latest bind, since the click listener is registered only inside bind.
        listener.onItemClick(view);
    }

    public TextView getOutgoingText() {
        return outgoingText;
    }

    public TextView getIncomingText() {
        return incomingText;
    }

    public TextView getListNumberText() {
        return listNumberText;
    }

    public interface OnItemClickListener{
        void onItemClick(View view);
    }
}
