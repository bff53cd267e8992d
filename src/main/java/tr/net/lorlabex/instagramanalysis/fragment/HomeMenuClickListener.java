/*
 * Carries a home card's list type to showBulkOperationDialog, passing the chosen popup item's
 * title so the fragment can map it to an action.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.view.MenuItem;
import android.widget.PopupMenu;

class HomeMenuClickListener implements PopupMenu.OnMenuItemClickListener{

    HomeFragment fragment;
    int listType;

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        fragment.showBulkOperationDialog(listType, item.getTitle().toString());
        return true;
    }
}
