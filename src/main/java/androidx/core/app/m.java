package androidx.core.app;

import android.app.Activity;

/**
 * The share builder DialogController.shareApp uses: c creates it, f sets the type, e the text and
 * g starts the chooser. It hands on to ShareCompat.IntentBuilder.
 */
public final class m {

    private final ShareCompat.IntentBuilder builder;

    private m(Activity activity) { builder = new ShareCompat.IntentBuilder(activity); }

    public static m c(Activity activity) { return new m(activity); }

    public m f(String type) { builder.setType(type); return this; }

    public m e(CharSequence text) { builder.setText(text); return this; }

    public void g() { builder.startChooser(); }
}
