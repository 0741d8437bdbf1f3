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
    private static final ThreadLocal<TypedValue> a_4;
    // Inflated color state lists per context, keyed by resource id
    private static final WeakHashMap<Context, SparseArray<a>> b;
    private static final Object c = new Object();

    static {
        a_4 = new ThreadLocal<>();
        b = new WeakHashMap<>(0);
    }

    // Cached color state list together with the configuration it was inflated for
    private static class a {

        final Configuration b;
        final ColorStateList a;

        a(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }

    /**
     * Below API 23 this returns a cached entry whose configuration still matches, or else inflates
     * the XML against the context's theme and caches it. A null inflation result is not cached and
     * falls back to d.b().
     */
    public static ColorStateList a(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList cachedColorStateList = d(context, resId);
            if (cachedColorStateList == null) {
                ColorStateList colorStateList = c(context, resId);
                if (colorStateList != null) {
                    a(context, resId, colorStateList);
                    return colorStateList;
                }
                return ContextCompat.getColorStateList(context, resId);
            }
            return cachedColorStateList;
        }
    }

    /**
     * One TypedValue is reused per thread to avoid an allocation per lookup, so callers must not
     * hold it across another call.
     */
    private static TypedValue a() {
        TypedValue typedValue = a_4.get();
        if (typedValue == null) {
            TypedValue value = new TypedValue();
            a_4.set(value);
            return value;
        }
        return typedValue;
    }

    /**
     * Contexts are weak keys, so a context's cache goes away once the context is no longer
     * referenced. The configuration is stored so that later lookups can detect that it has
     * changed.
     */
    private static void a(Context context, int resId, ColorStateList list) {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries == null) {
                SparseArray<a> sparseArray = new SparseArray<>();
                b.put(context, sparseArray);
                entries = sparseArray;
            }
            entries.append(resId, new a(list, context.getResources().getConfiguration()));
        }
    }

    public static Drawable b(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList c(Context context, int resId) {
        ColorStateList colorStateList = null;
        // Plain color values skip XML parsing and return null, which leaves them to the framework
        // path.
        if (!e(context, resId)) {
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

    private static ColorStateList d(Context context, int resId) {
        ColorStateList colorStateList = null;
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries != null) {
                int size = entries.size();
                if (size > 0) {
                    a entry = entries.get(resId);
                    if (entry != null) {
                        // An entry cached under another configuration is dropped and null is
                        // returned, so the caller inflates it again.
                        if (entry.b.equals(context.getResources().getConfiguration())) {
                            colorStateList = entry.a;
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
    private static boolean e(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = a();
        // With resolveRefs true, a reference that resolves to a color is reported as a color type.
        resources.getValue(resId, typedValue, true);
        return typedValue.type >= 28 && typedValue.type <= 31;
    }
}
