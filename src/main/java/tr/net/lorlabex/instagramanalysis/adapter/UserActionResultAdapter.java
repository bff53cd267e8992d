/*
 * Binds a list of UserActionResultEntity rows into a RecyclerView with one row layout.
 * onCreateViewHolder inflates through inflateViewHolder, and onBindViewHolder casts the holder and
 * fills it in bindItem. The adapter keeps the list it is given and reads its size for the item
 * count.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mts.unf.R;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.entity.UserActionResultEntity;
import tr.net.lorlabex.instagramanalysis.viewholders.UserActionResultViewHolder;

public class UserActionResultAdapter extends RecyclerView.Adapter
{
    private List<UserActionResultEntity> results;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((UserActionResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is ignored; every row uses the same layout and holder.
        return inflateViewHolder(parent, viewType);
    }

    public UserActionResultAdapter(Context context, List<UserActionResultEntity> results)
    {
        this.results = results;
        this.context = context;
    }

    public UserActionResultViewHolder inflateViewHolder(ViewGroup parent, int i)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.user_action_result_row_layout, parent, false);
        UserActionResultViewHolder viewHolder = new UserActionResultViewHolder(v);
        return viewHolder;
    }

    public void bindItem(UserActionResultViewHolder holder, int position) {
        UserActionResultEntity actionResult = results.get(position);
        // The username is shown with an "@" prefix.
        holder.getUsernameText().setText("@" + actionResult.getUsername());
        holder.getResultText().setText(actionResult.getResultText());
        // The entity stores its icon as a string holding a resource id, which must parse as an int
        // or parseInt throws.
        holder.getResultIcon().setImageResource(Integer.parseInt(actionResult.getIcon()));
    }

    @Override
    public int getItemCount()
    {
        return results.size();
    }
}
