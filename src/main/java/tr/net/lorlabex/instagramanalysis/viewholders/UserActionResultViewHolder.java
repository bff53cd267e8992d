/*
 * Caches the username text, result text and result icon of one list row that shows the outcome of
 * an action on a user. The constructor looks each view up once by id, and binding code reads them
 * through the getters.
 */
package tr.net.lorlabex.instagramanalysis.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mts.unf.R;

public class UserActionResultViewHolder extends RecyclerView.ViewHolder {

    private TextView usernameText;
    private TextView resultText;
    private ImageView resultIcon;

    /**
     * A missing id leaves that field null, and a view of the wrong type fails its cast here.
     */
    public UserActionResultViewHolder(View itemView) {
        super(itemView);
        usernameText = (TextView) itemView.findViewById(R.id.tvUserActionResultUsername);
        resultText = (TextView) itemView.findViewById(R.id.tvUserActionResultText);
        resultIcon = (ImageView) itemView.findViewById(R.id.ivUserActionResult);
    }

    public TextView getUsernameText() {
        return usernameText;
    }

    public TextView getResultText() {
        return resultText;
    }

    public ImageView getResultIcon() {
        return resultIcon;
    }
}
