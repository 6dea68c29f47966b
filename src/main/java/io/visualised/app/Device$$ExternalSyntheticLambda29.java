/*
 * Turns a yes-or-no permission answer into one of two MainActivity.Asks calls, chosen by kind,
 * passing the stored pair on with the answer.
 */
package io.visualised.app;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public final class Device$$ExternalSyntheticLambda29 implements MainActivity.Answer {
    public final int kind;
    public final Object target;
    public final Object value;

    public Device$$ExternalSyntheticLambda29(Object target, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void got(boolean granted) {
        // Kind 1 expects target to be a GeolocationPermissions.Callback and value a String. Every
        // other kind expects a MainActivity.Asks and FileChooserParams, and granted is passed on
        // unchanged.
        switch (this.kind) {
            case 1:
                MainActivity.Asks.$r8$lambda$X6juXpJC_6GkHGQL2cHpzMGTAig((GeolocationPermissions.Callback) this.target, (String) this.value, granted);
                return;
            default:
                MainActivity.Asks.$r8$lambda$SkbedGD8fUGZD69Ek0rPX12O7TA((MainActivity.Asks) this.target, (WebChromeClient.FileChooserParams) this.value, granted);
                return;
        }
    }
}
