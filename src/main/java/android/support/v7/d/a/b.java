/*
 * Resolves color state lists and drawables by resource id. On API 23 and up, color lookups go
 * straight to the context. Below that, XML color state lists are inflated against the context's
 * theme and cached per context and id. Each cache entry is tied to the configuration it was built
 * under, so a configuration change makes the next lookup inflate again. Plain color values and
 * failed inflations go to ContextCompat, and drawables are handed to AppCompatDrawableManager.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {

    // Per-thread scratch value for resource lookups
    private static final ThreadLocal<TypedValue> TYPED_VALUE;
    // Inflated color state lists per context, keyed by resource id
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> CACHES;
    /**
     * Guards every read and write of CACHES, since neither WeakHashMap nor SparseArray is
     * synchronized on its own.
     */
    private static final Object CACHE_LOCK = new Object();

    static {
        TYPED_VALUE = new ThreadLocal<>();
        CACHES = new WeakHashMap<>(0);
    }

    // Cached color state list together with the configuration it was inflated for
    private static class CacheEntry {

        /**
         * Compared with equals() against the context's current configuration at lookup; any
         * difference makes the entry stale.
         */
        final Configuration configuration;
        final ColorStateList value;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }

    /**
     * Below API 23 this returns a cached entry whose configuration still matches, or else inflates
     * the XML against the context's theme and caches it. A null inflation result is not cached and
     * falls back to ContextCompat.getColorStateList().
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        } else {
            // A miss covers three cases: no entry for this context, no entry for the id, or an
            // entry just dropped because its configuration no longer matches.
            ColorStateList cachedColorStateList = getCachedColorStateList(context, resId);
            if (cachedColorStateList == null) {
                ColorStateList colorStateList = inflateColorStateList(context, resId);
                if (colorStateList != null) {
                    addToCache(context, resId, colorStateList);
                    return colorStateList;
                }
                // Reached for plain color values, which inflateColorStateList skips, and for XML
                // that failed to parse. Nothing is cached in either case, so each call repeats the
                // check.
                return ContextCompat.getColorStateList(context, resId);
            }
            return cachedColorStateList;
        }
    }

    /**
     * Lazily creates one TypedValue per thread and reuses it, so isColorInt does not allocate on
     * every call and threads never share a scratch value.
     */
    private static TypedValue getTypedValue() {
        TypedValue typedValue = TYPED_VALUE.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            TYPED_VALUE.set(typedValue);
        }
        return typedValue;
    }

    private static void addToCache(Context context, int resId, ColorStateList list) {
        synchronized (CACHE_LOCK) {
            SparseArray<CacheEntry> entries = CACHES.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                CACHES.put(context, entries);
            }
            // Stores the configuration in effect at inflation time. append also accepts keys out
            // of order and replaces an existing entry for the same id.
            entries.append(resId, new CacheEntry(list, context.getResources().getConfiguration()));
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        ColorStateList colorStateList = null;
        // A color value is not an XML resource, so parsing is skipped and null is returned, which
        // routes the caller to the ContextCompat fallback.
        if (!isColorInt(context, resId)) {
            Resources resources = context.getResources();
            XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        return colorStateList;
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        ColorStateList colorStateList = null;
        synchronized (CACHE_LOCK) {
            SparseArray<CacheEntry> entries = CACHES.get(context);
            if (entries != null) {
                int size = entries.size();
                if (size > 0) {
                    CacheEntry entry = entries.get(resId);
                    if (entry != null) {
                        // On a mismatch, such as after a rotation changes the configuration, the
                        // stale entry is removed, so the caller inflates a fresh list and adds it
                        // again.
                        if (entry.configuration.equals(context.getResources().getConfiguration())) {
                            colorStateList = entry.value;
                        } else {
                            entries.remove(resId);
                        }
                    }
                }
            }
        }
        return colorStateList;
    }

    // True for plain color values (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT)
    private static boolean isColorInt(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        // resolveRefs is true, so a reference to another resource is followed and an alias to a
        // color counts as a color too.
        resources.getValue(resId, typedValue, true);
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
