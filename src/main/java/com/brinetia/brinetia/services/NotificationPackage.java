package com.brinetia.brinetia.services;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.brinetia.R;

/**
 * The views of one section of the overlay stat card: the image side (notification_image) and the
 * text side (notification_info).
 */
class NotificationPackage {
    // Progress ring
    final ImageView a;
    // Avatar or badge image
    final ImageView b;
    // Time tracking failure outline
    final ImageView c;
    // Level inside the ring
    final TextView d;
    // Player level and its shadow
    final TextView e;
    final TextView f;
    // Main text (the change)
    final TextView g;
    // Goal text
    final TextView h;
    // Title or name
    final TextView i;
    // Time tracking failure message
    final TextView j;
    // Daily play flame
    final View k;

    NotificationPackage(View imgLay, View infLay) {
        a = imgLay.findViewById(R.id.progress_circle);
        b = imgLay.findViewById(R.id.image);
        c = imgLay.findViewById(R.id.warning);
        k = imgLay.findViewById(R.id.notiFlame);
        d = imgLay.findViewById(R.id.level_value);
        e = imgLay.findViewById(R.id.player_level_view);
        f = imgLay.findViewById(R.id.player_level_view_shadow);
        g = infLay.findViewById(R.id.text);
        h = infLay.findViewById(R.id.subtitle);
        i = infLay.findViewById(R.id.title);
        j = infLay.findViewById(R.id.warning_text);
    }
}
