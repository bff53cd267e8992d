/*
 * Base for RecyclerView adapters that page users of the current account out of the analysis
 * database, where an integer list type picks the query, and bind relation labels, colored badges,
 * a row number and a selection highlight to each row. The constructor reads the activity, the
 * database and the current user id from the fragment, runs the setup hook, sets the starting
 * paging key and loads the first 25 users. Every later load goes through fetchUsers, which moves
 * the maxId cursor to the primary key of the last user returned. Subclasses must provide
 * onCreateViewHolder and bindRowContent, and the holders they create must be of type MVH.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Toast;

import com.mts.unf.R;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.entitygson.User.RelationStatus;
import tr.net.lorlabex.instagramanalysis.fragment.BaseAdFragment;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.viewholders.UserRelationViewHolder;

public abstract class BaseUserAdapter<MVH extends UserRelationViewHolder> extends RecyclerView.Adapter {

    protected BaseAdFragment fragment;
    protected AnalysisDatabase repository;

    protected int listType;
    protected Activity activity;
    protected String username;

    protected List<User> users;
    /**
     * Keys are row positions. Deselecting deletes the key instead of storing false, so size()
     * equals the number of selected rows.
     */
    protected SparseBooleanArray selectedItems;
    /**
     * Paging cursor passed to every query. initMaxId sets its start value and updateMaxId moves it
     * after each non-empty page.
     */
    private int maxId=0;

    /**
     * Stays null until setSearchText is called, and is passed unchanged to every query.
     */
    private String searchText;


    public BaseUserAdapter(final BaseAdFragment fragment, final int listType) {
        this.listType = listType;
        this.fragment = fragment;

        this.activity=fragment.getActivity();
        this.repository = AnalysisDatabase.getInstance(fragment.getActivity());
        this.username= AppPreferences.getInstance(fragment.getActivity()).getCurrentUserId();


        selectedItems = new SparseBooleanArray();
        // This runs inside the superclass constructor, so an override sees subclass fields before
        // their initializers and constructor body have run.
        setup();
        // Must come before loadFirstPage, because fetchUsers reads maxId to choose where the page
        // starts.
        initMaxId();
        loadFirstPage();
    }

    protected void setup(){
    }

    private void loadFirstPage() {
        // The page start comes from maxId and the size from the constant 25 inside fetchUsers.
        this.users=fetchUsers(0,25);
    }

    // starting paging key: 0 for list types 6, 8, 14 and 15, Integer.MAX_VALUE for the others
    private void initMaxId() {
        if(listType==6 || listType==8 || listType==14
                || listType==15){
            this.maxId=0;
        }else
        {
            this.maxId=Integer.MAX_VALUE;
        }
    }



    /**
     * Steps run in a fixed order: click listener, badge backgrounds, relation texts, row number,
     * subclass content, then the selection color. The selection color comes last so it replaces
     * any itemView background set by bindRowContent. Any exception is printed and the row is left
     * partly bound, so one bad row does not stop the list.
     */
    public void bindItem(MVH holder, int position) {
        try {
            attachClickListener(holder, position);

            User u = getItem(position);
            setOutgoingBackground(holder, u);
            setIncomingBackground(holder, u);

            setRelationTexts(holder, u);

            // Positions start at 0, so the row at position 0 shows "1".
            String position2str=""+(position + 1);
            if(holder.getListNumberText() != null) holder.getListNumberText().setText(position2str);

            bindRowContent(holder,position);

            //highlight selected rows
            if (selectedItems.get(position, false))
                holder.itemView.setBackgroundColor(ApiUtils.getColor(fragment.getActivity(), R.color.selectionRowBackground));
            else
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * A null relation or a status not listed gives an empty string. Both texts are set on every
     * bind, so a recycled holder never keeps the labels of its previous user.
     */
    private void setRelationTexts(MVH holder, User u) {
        String incomingText="";
        RelationStatus inRel = u.getIncomingRelation();
        if( inRel!= null) {
            if (inRel == RelationStatus.FOlLOWED_BY) {
                incomingText = fragment.getString(R.string.youFollowedBy);
            } else if (inRel == RelationStatus.NOT_FOlLOWED_BY) {
                incomingText = fragment.getString(R.string.youNotFollowedBy);
            }else if (inRel == RelationStatus.BLOCKED) {
                incomingText = fragment.getString(R.string.youAreBlocked);
            }
        }
        holder.getIncomingText().setText(incomingText);

        String outgoingText="";
        RelationStatus outRel = u.getOutgoingRelation();
        if( outRel!= null) {
            if (outRel == RelationStatus.FOLLOWS) {
                outgoingText = fragment.getString(R.string.youFollow);
            } else if (outRel == RelationStatus.NOT_FOLLOWS) {
                outgoingText = fragment.getString(R.string.youNotFollow);
            }else if (outRel == RelationStatus.YOU_BLOCKED) {
                outgoingText = fragment.getString(R.string.youBlocked);
            }
        }
        holder.getOutgoingText().setText(outgoingText);
    }

    /**
     * The default is the unfollow color. FOLLOWS switches it to the follow color and YOU_BLOCKED
     * to red. Both gradient stops use the same color, so the badge is filled in one flat color.
     */
    private void setOutgoingBackground(MVH holder, User u) {
        int outgoingColor;
        outgoingColor = ApiUtils.getColor(fragment.getActivity(), R.color.unfollowBackgroundColor);
        if (u.getOutgoingRelation() == RelationStatus.FOLLOWS) {
            outgoingColor = ApiUtils.getColor(fragment.getActivity(), R.color.followBackgroundColor);
        }else if(u.getOutgoingRelation() == RelationStatus.YOU_BLOCKED){
            outgoingColor=Color.RED;
        }

        GradientDrawable outgoingBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{outgoingColor, outgoingColor});
        outgoingBackground.setCornerRadius(-90f);

        if (holder.getOutgoingText()!= null) {
            // setBackground exists from API 16 (JELLY_BEAN). Older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.getOutgoingText().setBackground(outgoingBackground);
            else
                holder.getOutgoingText().setBackgroundDrawable(outgoingBackground);
        }
    }

    /**
     * Same scheme as the outgoing badge: the not-followed-by color by default, FOLlOWED_BY gives
     * the followed-by color and BLOCKED gives red.
     */
    private void setIncomingBackground(MVH holder, User u) {
        int incomingColor = ApiUtils.getColor(fragment.getActivity(), R.color.notFollowedByBackgroundColor);
        if (u.getIncomingRelation() == RelationStatus.FOlLOWED_BY) {
            incomingColor = ApiUtils.getColor(fragment.getActivity(), R.color.followedByBackgroundColor);
        }else if(u.getIncomingRelation() == RelationStatus.BLOCKED){
            incomingColor=Color.RED;
        }

        GradientDrawable incomingBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{incomingColor, incomingColor});
        incomingBackground.setCornerRadius(-90f);

        if (holder.getIncomingText()!= null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.getIncomingText().setBackground(incomingBackground);
            else
                holder.getIncomingText().setBackgroundDrawable(incomingBackground);
        }
    }

    /**
     * The arguments are passed through to fetchUsers. An empty result notifies nothing and leaves
     * maxId unchanged.
     */
    public void loadMoreItems(int page, int totalItemsCount){
        List<User> loadMoreUsers=fetchUsers(page,totalItemsCount);
        if(loadMoreUsers.size()>0){
            // Taken before addAll so the range starts at the old end. With 25 rows and 25 new
            // users, rows 25 to 49 are announced as inserted.
            int startIndex=this.getItemCount();
            this.users.addAll(loadMoreUsers);
            this.notifyItemRangeInserted(startIndex,loadMoreUsers.size());
        }

    }

    // the list type selects the query; paging continues from maxId
    protected List<User> fetchUsers(int page,int totalItemsCount){
        // A list type matched by no branch keeps this empty list, so it shows no rows and maxId
        // does not move.
        List<User> newUsers=new ArrayList<>();

        if(listType==6){
           newUsers = repository.loadMutualUsers(username, maxId, 25, searchText);
        }else if(listType==4){
            newUsers = repository.loadOneSidedUsers(username, "NOT_FOLLOWED_BY", maxId, 25, searchText);
        }else if(listType==5){
            newUsers = repository.loadOneSidedUsers(username, "FANS", maxId, 25, searchText);
        }else if(listType==2){
            // List types 0 to 3 share the history query. Types 2 and 0 both use "follows" with
            // value 0 or 1, and types 3 and 1 both use "followed-by" with value 0 or 1.
            newUsers= fetchUsersByRelation(username, "follows", 0);
        }else if(listType==0){
            newUsers= fetchUsersByRelation(username, "follows", 1);
        }else if(listType==3){
            newUsers= fetchUsersByRelation(username, "followed-by", 0);
        }else if(listType==1){
            newUsers= fetchUsersByRelation(username, "followed-by", 1);
        } else if(listType==8){
            newUsers= repository.loadUserPage(username, maxId, 25, searchText);
        }else if(listType==7){
            newUsers= fetchUsersByRelation(username, "block", 1);
        }else if(listType==9){
            newUsers= fetchUsersByRelation(username, "closed", 1);
        }else if(listType==10){
            newUsers= fetchUsersByRelation(username, "you-blocked", 1);
        }else if(listType==11){
            newUsers= fetchUsersByRelation(username, "white-list", 1);
        }else if(listType==12){
            newUsers= fetchUsersByRelation(username, "auto-unfollowed", 1);
        }else if(listType==13){
            newUsers= fetchUsersByRelation(username, "waiting-to-be-unfollowed", 1);
        }else if(listType==14){
            newUsers= repository.loadUsersByType(username, "follows", maxId, 25, searchText,true);
        }else if(listType==15){
            newUsers= repository.loadUsersByType(username, "followed-by", maxId, 25, searchText,true);
        }else if(listType==16){
            newUsers= repository.loadBulkWaitingUsers(username, "waiting-to-be-followed", maxId, 25, false, searchText, true);
        }

        // The cursor moves after each query, so the next call continues after the last row
        // returned.
        updateMaxId(newUsers);
        return newUsers;
    }

    /**
     * Every history-based list type uses the same cursor, page size of 25, search text and a true
     * final flag. Only the relation type and value differ.
     */
    private List<User> fetchUsersByRelation(String username,String relationType,int relationValue){
        return  repository.loadHistoryUsers(username,relationType,relationValue,maxId,25,searchText,true);
    }

    /**
     * If the last user has primary key 1042, the next query starts from 1042. An empty list leaves
     * the cursor where it was.
     */
    private void updateMaxId(List<User> newUsers){
        int size=newUsers.size();
        if(size>0){
            this.maxId=newUsers.get(size-1).getPrimaryKey();
        }
    }

    /**
     * The position is captured when the row is bound and is passed to the fragment together with
     * the clicked view.
     */
    protected void attachClickListener(MVH holder, final int position) {
        holder.bind(new UserRelationViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                fragment.onAdSlotChanged(v, position);
            }
        });
    }

    protected abstract void bindRowContent(MVH holder, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast relies on the subclass's onCreateViewHolder returning MVH instances.
        MVH vh = (MVH) holder;
        bindItem(vh, position);
    }

    protected void showToast(final String message){
        // Posted to the UI thread, so callers on background threads can use it as well.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * clears the selection of all items in list.
     */
    public void clearSelection() {
        // A full rebind is needed because every visible highlighted row must repaint as
        // transparent.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selection = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selection.add(selectedItems.keyAt(i));
        }
        return selection;
    }

    public void removeItem(int position) {
        users.remove(position);
        notifyItemRemoved(position);
    }

    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while users is still unset.
        return users != null ? users.size() : 0;
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Only this row is rebound, and bindItem applies or removes its highlight.
        notifyItemChanged(position);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        // Paging restarts from the list type's starting key, because the filtered result is a new
        // sequence.
        initMaxId();
        // The selection is kept by row position, which the new list gives to other users.
        selectedItems.clear();
        // The page of 25 comes from maxId and the constant in fetchUsers. The -1 arguments are
        // passed through without being used to pick the page.
        this.users=fetchUsers(-1,-1);
        this.notifyDataSetChanged();
    }

    public int getListType() {
        return listType;
    }
}
