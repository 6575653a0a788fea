/*
 * A Glide cache key wrapping any non-null object. Memory-cache equality follows the object's
 * equals and hashCode. The disk key is the bytes of its toString in Key.CHARSET, so two objects
 * that print the same share a disk entry.
 */
package cachekey;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class ObjectKey
implements Key {
    public final Object object;

    public ObjectKey(Object object) {
        // Rejects null at construction, so the other methods use the object without a null check.
        Preconditions.checkNotNull(object, "Argument must not be null");
        this.object = object;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(this.object.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ObjectKey) {
            return this.object.equals(((ObjectKey)object).object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ObjectKey{object=");
        stringBuilder.append(this.object);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
