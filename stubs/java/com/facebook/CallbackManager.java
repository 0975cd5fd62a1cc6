// Stand-in for the Facebook SDK's CallbackManager (the Facebook sign-in service is not available
// here). The stand-in sign-in opens no Facebook activity, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * True when the result belonged to a Facebook activity; the stand-in never starts one.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
