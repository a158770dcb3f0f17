package com.ralbevia.kpush.neoInterface;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 알림 ui 전달하기위한 interface
 */
public interface AlrimInterface {
    TextView getAlrimTextView(); //알림 UI
    ImageView getNewBadge();
    /**
     * Exposes the talk count view on the alrim side, the inverse of TalkInterface.
     */
    TextView getTalkCount();
}
