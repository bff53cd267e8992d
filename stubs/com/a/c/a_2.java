// Stand-in for a shrunk view helper: a(View,float) sets alpha and b(View,float) sets translation
// X. A null view is let pass.
package com.a.c;

import android.view.View;

public class a_2 {
    public static void a(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public static void b(View view, float translationX) {
        if (view != null) {
            view.setTranslationX(translationX);
        }
    }
}
