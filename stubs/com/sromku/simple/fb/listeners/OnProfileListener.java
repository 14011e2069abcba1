// Stand-in for Simple Facebook's OnProfileListener (com.sromku:simple-fb, not served); see SimpleFacebook.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {
    void onComplete(Profile profile);
}
