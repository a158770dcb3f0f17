/*
 * Lets callers reach an implementer's talk text, new badge and Alrim count views.
 */
package com.ralbevia.kpush.neoInterface;

import android.widget.ImageView;
import android.widget.TextView;

public interface TalkInterface {
    TextView getTalkTextView();
    ImageView getNewBadge();
    TextView getAlrimCount();
}
