/*
 * Stand-in for Giphy UI SDK's GifView (see com.giphy.sdk.ui.Giphy): an ImageView that shows a
 * Giphy Media's animated GIF, loaded with Glide, or the Media of a GIF id, fetched with the Giphy
 * core API client. The callback hears when the image is set (with its size and animation) or
 * fails; loop duration and count are not known here and are passed as -1.
 */
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.ui.Giphy;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public class GifView extends ImageView {
    private GifCallback gifCallback;
    /** The id asked for by setMediaWithId, until its Media arrives; null otherwise. */
    private String pendingId;

    public GifView(Context context) {
        super(context);
    }

    public void setGifCallback(GifCallback gifCallback) {
        this.gifCallback = gifCallback;
    }

    public void setMedia(@Nullable Media media) {
        pendingId = null;
        Glide.with(this).clear(this);
        if (media == null) {
            setImageDrawable(null);
            return;
        }
        Image image = gifImage(media.getImages());
        if (image == null) {
            fail(new IllegalArgumentException("Media " + media.getId() + " has no GIF"));
            return;
        }
        // Loaded at its own size: callers size this view from the ImageInfo that onImageSet reports.
        Glide.with(this).load(image.getGifUrl()).override(Target.SIZE_ORIGINAL).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                if (gifCallback != null) {
                    gifCallback.onFailure(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // The GIF's own size where the Media gives it; else the drawable's, which keeps its shape.
                boolean sized = image.getWidth() > 0 && image.getHeight() > 0;
                Info info = new Info(sized ? image.getWidth() : resource.getIntrinsicWidth(),
                        sized ? image.getHeight() : resource.getIntrinsicHeight());
                // Glide answers at once, inside into(), for an image it already holds.
                report(callback -> callback.onImageSet(info,
                        resource instanceof Animatable ? (Animatable) resource : null, -1L, -1));
                return false;
            }
        }).into(this);
    }

    public void setMediaWithId(@NonNull String id) {
        GPHApiClient client = Giphy.getApiClient();
        if (client == null) {
            fail(new IllegalStateException("Giphy.configure was not called"));
            return;
        }
        pendingId = id;
        client.gifById(id, (response, error) -> {
            if (!id.equals(pendingId)) {
                return;
            }
            Media media = response == null ? null : response.getData();
            if (media != null) {
                setMedia(media);
            } else {
                pendingId = null;
                fail(error != null ? error : new IllegalStateException("No GIF with id " + id));
            }
        });
    }

    @Nullable
    private static Image gifImage(@Nullable Images images) {
        if (images == null) {
            return null;
        }
        for (Image image : new Image[]{images.getFixedWidth(), images.getDownsized(), images.getOriginal()}) {
            if (image != null && image.getGifUrl() != null) {
                return image;
            }
        }
        return null;
    }

    /** Tells the callback on a later turn of the main loop, after the caller has had the chance to set it. */
    private void report(Consumer<GifCallback> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gifCallback != null) {
                call.accept(gifCallback);
            }
        });
    }

    private void fail(Throwable error) {
        report(callback -> callback.onFailure(error));
    }

    public interface GifCallback {
        void onImageSet(@Nullable ImageInfo imageInfo, @Nullable Animatable anim, long loopDuration, int loopCount);

        void onFailure(@Nullable Throwable throwable);
    }

    private static final class Info implements ImageInfo {
        private final int width;
        private final int height;

        Info(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public QualityInfo getQualityInfo() {
            return ImmutableQualityInfo.FULL_QUALITY;
        }

        @Override
        public Map<String, Object> getExtras() {
            return Collections.emptyMap();
        }
    }
}
