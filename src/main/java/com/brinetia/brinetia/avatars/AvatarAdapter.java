package com.brinetia.brinetia.avatars;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.brinetia.imageutils.ImageHelper;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;

import java.util.List;

/**
 * The avatar carousel of AvatarFragment. Each item is 198 dp wide; the first and last items are
 * the blank placeholders AvatarManager.getAvatarsForDisplay adds. Locked avatars are dimmed.
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarHolder> {

    private static final int AVATAR_WIDTH = 198;
    private static final float LOCKED_ALPHA = 0.3f;

    private final List<Avatar> avatars;
    private final User localUser = UserManager.INSTANCE.localUser();

    public AvatarAdapter(List<Avatar> avatars) {
        this.avatars = avatars;
    }

    /**
     * The avatar at position, or null outside the list.
     */
    @Nullable
    public Avatar getAvatar(int position) {
        if (position < 0 || position >= avatars.size())
            return null;
        return avatars.get(position);
    }

    /**
     * The position of the avatar with this url, or of the local user's avatar when url is null.
     * An avatar not in the list gives 1, the first real avatar.
     */
    public int getAvatarPosition(@Nullable String url) {
        if (url == null && localUser != null)
            url = localUser.avatarUrl;

        if (url != null && !url.isEmpty()) {
            for (int i = 0; i < avatars.size(); i++) {
                if (url.equals(avatars.get(i).getUrl()))
                    return i;
            }
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    @NonNull
    @Override
    public AvatarHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        int width = ScreenUtils.getPixels(parent.getContext(), AVATAR_WIDTH);
        image.setLayoutParams(new RecyclerView.LayoutParams(width, width));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new AvatarHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarHolder holder, int position) {
        Avatar avatar = avatars.get(position);
        holder.image.setImageDrawable(null);
        ImageHelper.displayImageFromUrl(avatar.getUrl(), holder.image);
        holder.image.setAlpha(avatar.isLocked(localUser) ? LOCKED_ALPHA : 1f);
    }

    static class AvatarHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        AvatarHolder(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
