/*
 * Opens an image in a dialog on each click. Subclasses supply the layout and image view ids, and
 * may override getTitle and customizeDialog. onClick sizes the window, loads imageUrl with Picasso
 * into the image view and calls customizeDialog, then sets the animation style and shows the
 * dialog.
 */
package tr.net.lorlabex.instagramanalysis.listener;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.mts.unf.R;
import com.squareup.picasso.Picasso;

public abstract class ImageDialogClickListener implements View.OnClickListener {

    private Context context;
    private String imageUrl;

    public ImageDialogClickListener(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
        this.context = context;
    }

    public String getTitle() {
        return "";
    }

    public void customizeDialog(Dialog dialog) {

    }

    @Override
    public void onClick(View view) {
        Dialog builder = new Dialog(context);
        builder.setTitle(getTitle());
        builder.setContentView(getLayoutResId());


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        // Height uses widthPixels too, giving a square window as wide as the screen.
        int h = metrics.widthPixels;
        builder.getWindow().setLayout(w, h);

        ImageView imageView = (ImageView) builder.findViewById(getImageViewId());
        Picasso.with(context).load(imageUrl).into(imageView);
        customizeDialog(builder);
        builder.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        builder.show();
    }

    public abstract int getLayoutResId();

    public abstract int getImageViewId();
}
