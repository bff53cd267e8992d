/*
 * An EditText that calls its delegate, when one is set, each time editing may have ended: on
 * losing focus, on any editor action, and on releasing back before the keyboard handles it.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its delegate when editing ends: when it loses focus, on the keyboard's
 * done action or when the keyboard is closed with back.
 */
public class CustomEditText extends EditText {

    private AmountListener delegate;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomDelegate(AmountListener delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only losing focus notifies; gaining focus does not.
        if (!focused) {
            notifyDone();
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Every action code notifies, not only done. A single edit can therefore reach the
        // delegate more than once, for example an action followed by a loss of focus.
        notifyDone();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP half of a back press notifies, so one press gives one call. The event
        // still goes on to the superclass either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            notifyDone();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void notifyDone() {
        if (delegate != null) {
            delegate.onTextDone(this);
        }
    }

    public interface AmountListener {
        void onTextDone(CustomEditText editText);
    }
}
