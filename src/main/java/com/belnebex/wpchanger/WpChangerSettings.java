/*
 * Holds the wallpaper changer's settings in memory and mirrors each change to SharedPreferences.
 * Global options live in one common preferences file, while each SettingsCategory has its own file
 * that is loaded into a Categorized object. read() builds a fresh snapshot from storage and fills
 * every field and every category slot. After that, each setter updates a field and queues an
 * asynchronous write with apply(). Enum values are stored by name() and category slots are indexed
 * by ordinal(), so renaming or reordering constants changes what is stored or looked up.
 */
package com.belnebex.wpchanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.belnebex.wpchanger.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;

public class WpChangerSettings {

    /**
     * Serves both as the field initializer and as read()'s fallback when the interval key is
     * absent, so a new instance and a fresh install agree.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    /**
     * Both arrays are indexed by SettingsCategory.ordinal() and sized from VALUES, so every
     * category has a slot. read() fills all of them, while a bare new instance leaves the
     * categorized entries null.
     */
    public final Categorized[] categorized = new Categorized[SettingsCategory.VALUES.length];
    public final boolean[] categoryEnabled = new boolean[SettingsCategory.VALUES.length];

    public boolean triggerLock;
    public boolean triggerRotation;
    public boolean triggerTimer;
    public boolean triggerDoubleTap;
    /**
     * No range is enforced: setIntervalSeconds stores any int, including zero or a negative
     * number.
     */
    public int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * effect and order stay null on an instance made with new; only read() assigns them, passing
     * NONE and NORMAL as fallbacks.
     */
    public Effect effect;
    public Order order;
    public boolean effectOnUnlock;
    public boolean includeSubDirectories;
    public boolean use16BitColor;
    public boolean useLowReso;
    public boolean reduceMaxTextureSize;
    public boolean excludeStatusBar;
    public boolean excludeNavigationBar;
    public InterpolationMode interpolationMode = InterpolationMode.LINEAR;

    /**
     * Static factory that loads every field from storage. It opens the same common file as
     * getPrefsForCommon but builds the name inline, because that helper is an instance method.
     * Each call makes a separate object, so in-memory changes on one instance are not reflected in
     * another.
     */
    public static WpChangerSettings read(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(
                ctx.getString(R.string.res_prefs_common_name),
                Context.MODE_PRIVATE
        );
        WpChangerSettings instance = new WpChangerSettings();

        // The Categorized data comes from the category's own file, but the enabled flag lives in
        // the common file under the prefix plus the name, e.g. prefix + "LANDSCAPE".
        for (SettingsCategory category : SettingsCategory.VALUES) {
            instance.categorized[category.ordinal()] = Categorized.read(ctx, category);
            instance.categoryEnabled[category.ordinal()] = pref.getBoolean(
                    ctx.getString(R.string.pref_key_enable_category_prefix) + category.name(),
                    false
            );
        }
        // PORTRAIT is forced on after the loop whatever the stored flag says, so it always counts
        // as enabled right after read(). setCategoryEnabled can still change it in memory and on
        // disk until the next read().
        instance.categoryEnabled[SettingsCategory.PORTRAIT.ordinal()] = true;

        // Every boolean flag below falls back to false when its key has never been written.
        instance.triggerLock = pref.getBoolean(ctx.getString(R.string.pref_key_trigger_lock), false);
        instance.triggerRotation = pref.getBoolean(ctx.getString(R.string.pref_key_trigger_rotation), false);
        instance.triggerTimer = pref.getBoolean(ctx.getString(R.string.pref_key_trigger_timer), false);
        instance.triggerDoubleTap = pref.getBoolean(ctx.getString(R.string.pref_key_trigger_double_tap), false);
        instance.intervalSeconds = pref.getInt(ctx.getString(R.string.pref_key_interval_seconds), DEFAULT_INTERVAL_SECONDS);
        // Reads back the name() that setEffect wrote; on a fresh install the key is absent, so
        // null goes to getEnumOrDefault together with NONE.
        instance.effect = TypeUtil.getEnumOrDefault(
                pref.getString(ctx.getString(R.string.pref_key_effect), null),
                Effect.NONE
        );
        instance.order = TypeUtil.getEnumOrDefault(
                pref.getString(ctx.getString(R.string.pref_key_changer_order), null),
                Order.NORMAL
        );
        instance.effectOnUnlock = pref.getBoolean(ctx.getString(R.string.pref_key_effect_on_unlock), false);
        instance.includeSubDirectories = pref.getBoolean(ctx.getString(R.string.pref_key_include_sub_directory), false);
        instance.useLowReso = pref.getBoolean(ctx.getString(R.string.pref_key_use_low_resolution), false);
        instance.reduceMaxTextureSize = pref.getBoolean(ctx.getString(R.string.pref_key_reduce_max_texture_size), false);
        instance.use16BitColor = pref.getBoolean(ctx.getString(R.string.pref_key_use_16_bit_color), false);
        instance.excludeStatusBar = pref.getBoolean(ctx.getString(R.string.pref_key_exclude_status_bar), false);
        instance.excludeNavigationBar = pref.getBoolean(ctx.getString(R.string.pref_key_exclude_navigation_bar), false);
        instance.interpolationMode = TypeUtil.getEnumOrDefault(
                pref.getString(ctx.getString(R.string.pref_key_interpolation_mode), null),
                InterpolationMode.LINEAR
        );

        return instance;
    }

    /**
     * Opens the same file name and mode that read() uses, so setters write where read() looks.
     */
    private SharedPreferences getPrefsForCommon(final Context ctx) {
        return ctx.getSharedPreferences(
                ctx.getString(R.string.res_prefs_common_name),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Each category gets a separate file named by the prefix plus the enum name(), so renaming a
     * constant points it at a new, empty file.
     */
    private static SharedPreferences getPrefsForCategory(Context ctx, SettingsCategory category) {
        return ctx.getSharedPreferences(
                ctx.getString(R.string.res_prefs_category_prefix) + category.name(),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Updates the in-memory flag first, then writes under the same key read() queries. apply()
     * updates the shared in-memory preferences at once and writes to disk in the background, so a
     * later read() in this process sees the value.
     */
    public void setCategoryEnabled(final Context ctx, final SettingsCategory category, boolean enabled) {
        categoryEnabled[category.ordinal()] = enabled;

        SharedPreferences pref = getPrefsForCommon(ctx);
        pref.edit().putBoolean(
                ctx.getString(R.string.pref_key_enable_category_prefix) + category.name(),
                enabled
        ).apply();
    }

    /**
     * This setter and the ones below follow one pattern: assign the field, then do a single
     * apply() on the common file, with no validation.
     */
    public void setTriggerLock(final Context ctx, boolean value) {
        triggerLock = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_trigger_lock),
                value
        ).apply();
    }

    public void setTriggerRotation(final Context ctx, boolean value) {
        triggerRotation = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_trigger_rotation),
                value
        ).apply();
    }

    public void setTriggerTimer(final Context ctx, boolean value) {
        triggerTimer = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_trigger_timer),
                value
        ).apply();
    }

    public void setTriggerDoubleTap(final Context ctx, boolean value) {
        triggerDoubleTap = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_trigger_double_tap),
                value
        ).apply();
    }

    public void setIntervalSeconds(final Context ctx, int value) {
        intervalSeconds = value;
        getPrefsForCommon(ctx).edit().putInt(
                ctx.getString(R.string.pref_key_interval_seconds),
                value
        ).apply();
    }

    /**
     * value must not be null: value.name() would throw NullPointerException after the field has
     * already been assigned.
     */
    public void setEffect(final Context ctx, Effect value) {
        effect = value;
        getPrefsForCommon(ctx).edit().putString(
                ctx.getString(R.string.pref_key_effect),
                value.name()
        ).apply();
    }

    public void setOrder(final Context ctx, Order value) {
        order = value;
        getPrefsForCommon(ctx).edit().putString(
                ctx.getString(R.string.pref_key_changer_order),
                value.name()
        ).apply();
    }


    public void setEffectOnUnlock(final Context ctx, boolean value) {
        effectOnUnlock = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_effect_on_unlock),
                effectOnUnlock
        ).apply();
    }

    public void setIncludeSubDirectories(final Context ctx, boolean value) {
        includeSubDirectories = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_include_sub_directory),
                value
        ).apply();
    }

    public void setUse16BitColor(final Context ctx, boolean value) {
        use16BitColor = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_use_16_bit_color),
                value
        ).apply();
    }

    public void setUseLowReso(final Context ctx, boolean value) {
        useLowReso = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_use_low_resolution),
                value
        ).apply();
    }

    public void setReduceMaxTextureSize(final Context ctx, boolean value) {
        reduceMaxTextureSize = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_reduce_max_texture_size),
                value
        ).apply();
    }

    public void setExcludeStatusBar(final Context ctx, boolean value) {
        excludeStatusBar = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_exclude_status_bar),
                value
        ).apply();
    }

    public void setExcludeNavigationBar(final Context ctx, boolean value) {
        excludeNavigationBar = value;
        getPrefsForCommon(ctx).edit().putBoolean(
                ctx.getString(R.string.pref_key_exclude_navigation_bar),
                value
        ).apply();
    }

    public void setInterpolationMode(final Context ctx, InterpolationMode value) {
        interpolationMode = value;
        getPrefsForCommon(ctx).edit().putString(
                ctx.getString(R.string.pref_key_interpolation_mode),
                value.name()
        ).apply();
    }

    /**
     * Reports only the enabled flag. After read(), every slot holds a Categorized even when its
     * flag is false.
     */
    public boolean hasCategorizedSetting(SettingsCategory category) {
        return categoryEnabled[category.ordinal()];
    }

    /**
     * Returns the slot even when the category is disabled; it is null only on an instance that
     * read() did not build.
     */
    public Categorized getCategorizedSetting(SettingsCategory category) {
        return categorized[category.ordinal()];
    }

    /**
     * Settings for one SettingsCategory, loaded from and written back to that category's own file.
     * Every setter picks the file through category, so category must be set, as read() does; if it
     * is null, getPrefsForCategory throws on category.name().
     */
    public static class Categorized {

        public SettingsCategory category;
        public boolean changerEnabled = false;
        public boolean imageFixed = false;
        /**
         * Matches the fallback used in both branches of read(), so a new object and an unsaved
         * category agree.
         */
        public ResizeMethod resizeMethod = ResizeMethod.HEIGHT;
        /**
         * The field default 0 equals Color.TRANSPARENT, which is the fallback read() uses.
         */
        public int borderColor;
        public boolean overlayEnabled = false;
        /**
         * Integer.MIN_VALUE is 0x80000000, alpha 0x80 with black RGB: the same default as in
         * read(). The two must stay equal or a new object and an unsaved category would disagree.
         */
        public int overlayColor = Integer.MIN_VALUE;
        public String singleImageUri;
        public int singleImageOrientation;
        /**
         * read() always leaves this list non-null and modifiable. On a Categorized made with new
         * it stays null, and addMultiFiles would then throw.
         */
        public List<String> multiFiles;

        /**
         * category is assigned before anything else so that later setter calls find this same
         * file.
         */
        public static Categorized read(Context ctx, SettingsCategory category) {
            SharedPreferences pref = getPrefsForCategory(ctx, category);
            Categorized categorized = new Categorized();
            categorized.category = category;
            categorized.changerEnabled = pref.getBoolean(
                    ctx.getString(R.string.pref_key_cat_enable_changer),
                    false
            );
            categorized.imageFixed = pref.getBoolean(
                    ctx.getString(R.string.pref_key_cat_image_fixed),
                    false
            );

            final String pref_key_cat_resize_method = ctx.getString(R.string.pref_key_cat_resize_method);
            // Taken only when the new string key was never written. The deprecated boolean maps
            // true to WIDTH, and false or absent to HEIGHT. The old key is left in place; once
            // setResizeMethod writes the new key, this branch is skipped from then on.
            if (!pref.contains(pref_key_cat_resize_method)) {
                // 旧設定キーからの移行用
                boolean resizeToWidth = pref.getBoolean(ctx.getString(R.string.pref_key_cat_resize_to_width_deprecated), false);
                categorized.resizeMethod = resizeToWidth ? ResizeMethod.WIDTH : ResizeMethod.HEIGHT;
            } else {
                categorized.resizeMethod = TypeUtil.getEnumOrDefault(
                        pref.getString(pref_key_cat_resize_method, null),
                        ResizeMethod.HEIGHT
                );
            }

            categorized.borderColor = pref.getInt(ctx.getString(R.string.pref_key_cat_color_of_borders), Color.TRANSPARENT);
            categorized.overlayEnabled = pref.getBoolean(
                    ctx.getString(R.string.pref_key_cat_enable_overlay),
                    false
            );
            categorized.overlayColor = pref.getInt(
                    ctx.getString(R.string.pref_key_cat_color_of_overlay),
                    Integer.MIN_VALUE
            );
            categorized.singleImageUri = pref.getString(ctx.getString(R.string.pref_key_cat_single_image_uri), null);
            categorized.singleImageOrientation = pref.getInt(ctx.getString(R.string.pref_key_cat_single_image_orientation), 0);
            categorized.multiFiles = TypeUtil.splitByLf(pref.getString(ctx.getString(R.string.pref_key_cat_multi_files), null));
            // The null check covers splitByLf returning null. Replacing it with an empty ArrayList
            // keeps add and remove working.
            if (categorized.multiFiles == null) {
                categorized.multiFiles = new ArrayList<>();
            }
            return categorized;
        }

        public void setChangerEnabled(final Context ctx, boolean value) {
            changerEnabled = value;
            getPrefsForCategory(ctx, category).edit().putBoolean(
                    ctx.getString(R.string.pref_key_cat_enable_changer),
                    changerEnabled
            ).apply();
        }

        public void setImageFixed(final Context ctx, boolean value) {
            imageFixed = value;
            getPrefsForCategory(ctx, category).edit().putBoolean(
                    ctx.getString(R.string.pref_key_cat_image_fixed),
                    value
            ).apply();
        }

        public void setResizeMethod(final Context ctx, ResizeMethod value) {
            resizeMethod = value;
            getPrefsForCategory(ctx, category).edit().putString(
                    ctx.getString(R.string.pref_key_cat_resize_method),
                    value.name()
            ).apply();
        }

        public void setBorderColor(final Context ctx, int color) {
            borderColor = color;
            getPrefsForCategory(ctx, category).edit().putInt(
                    ctx.getString(R.string.pref_key_cat_color_of_borders),
                    borderColor
            ).apply();
        }

        public void setOverlayColor(final Context ctx, int color) {
            // Replaces only the RGB bits and keeps the current alpha; the argument's own alpha is
            // ignored. Example: with overlayColor 0x80000000, color 0xFF336699 gives 0x80336699.
            overlayColor = (color & 0xFFFFFF) | (overlayColor & 0xFF000000);
            commitOverlayColor(ctx);
        }

        public void setOverlayColorAlpha(final Context ctx, int alpha) {
            // Replaces only the alpha byte and keeps the RGB. alpha is masked to 0..255 first, so
            // 0x40 on 0x80336699 gives 0x40336699, and 0x140 also gives 0x40. A shifted alpha of
            // 0x80 or more makes the int negative, which is still a valid ARGB value.
            overlayColor = (((alpha & 0xFF) << 24) & 0xFF000000) | (overlayColor & 0x00FFFFFF);
            commitOverlayColor(ctx);
        }

        /**
         * Both color setters end here, so the stored int is always the combined ARGB value, never
         * a lone channel.
         */
        private void commitOverlayColor(final Context ctx) {
            getPrefsForCategory(ctx, category).edit().putInt(
                        ctx.getString(R.string.pref_key_cat_color_of_overlay),
                        overlayColor
            ).apply();
        }

        public void setOverlayEnabled(final Context ctx, boolean value) {
            overlayEnabled = value;
            getPrefsForCategory(ctx, category).edit().putBoolean(
                    ctx.getString(R.string.pref_key_cat_enable_overlay),
                    value
            ).apply();
        }

        /**
         * URI and orientation go into one editor and one apply(), so they are written together. A
         * null uri removes that key, and read() then returns null for it.
         */
        public void setSingleImageUriAndOrientation(final Context ctx, String uri, int orientation) {
            singleImageUri = uri;
            singleImageOrientation = orientation;
            getPrefsForCategory(ctx, category).edit()
                    .putString(ctx.getString(R.string.pref_key_cat_single_image_uri), uri)
                    .putInt(ctx.getString(R.string.pref_key_cat_single_image_orientation), orientation)
                    .apply();
        }

        /**
         * Appends without checking for duplicates, then rewrites the whole list as one LF-joined
         * string.
         */
        public void addMultiFiles(final Context ctx, String multiFiles) {
            this.multiFiles.add(multiFiles);
            commitMultiFiles(ctx);
        }

        /**
         * index must be in 0..size-1; otherwise List.remove(int) throws before anything is
         * written.
         */
        public void removeMultiFilesAt(final Context ctx, int index) {
            multiFiles.remove(index);
            commitMultiFiles(ctx);
        }

        private void commitMultiFiles(final Context ctx) {
            getPrefsForCategory(ctx, category).edit().putString(
                    ctx.getString(R.string.pref_key_cat_multi_files),
                    TypeUtil.joinByLf(multiFiles)
            ).apply();
        }
    }

    public enum Trigger {
        LOCK_UNLOCK,
        ROTATION,
        TIMER,
        DOUBLE_TAP,
    }

    /**
     * Each constant carries the string resource id of its label. setEffect stores name(), so
     * renaming a constant leaves earlier stored values without a match.
     */
    public enum Effect {
        NONE(R.string.res_effect_none),
        FADE_BLACK(R.string.res_effect_fade_black),
        FADE_BLACK_FAST(R.string.res_effect_fade_black_fast),
        FADE_BORDER_COLOR(R.string.res_effect_fade_border_color),
        FADE_BORDER_COLOR_FAST(R.string.res_effect_fade_border_color_fast)
        ;

        private final int mStrId;

        Effect(int strId) {
            mStrId = strId;
        }

        public int getDescriptionStrId() {
            return mStrId;
        }

        /**
         * True only for the two _FAST variants; the other three constants return false.
         */
        public boolean isFast() {
            return this==FADE_BLACK_FAST || this==FADE_BORDER_COLOR_FAST;
        }
    }

    /**
     * Stored by name() through setOrder; NORMAL is the fallback passed in read().
     */
    public enum Order {
        NORMAL(R.string.res_changer_order_normal),
        SHUFFLE(R.string.res_changer_order_shuffle),
        RANDOM(R.string.res_changer_order_random),
        ;

        private final int mStrId;

        Order(int strId) {
            mStrId = strId;
        }

        public int getDescriptionStrId() {
            return mStrId;
        }
    }

    /**
     * Stored by name(); HEIGHT is the field default and the fallback on both read() paths.
     */
    public enum ResizeMethod {
        HEIGHT(R.string.res_resize_method_height),
        WIDTH(R.string.res_resize_method_width),
        ENTIRE(R.string.res_resize_method_entire),
        NO_BORDERS(R.string.res_resize_method_no_borders),
        ;
        private final int mStrId;

        ResizeMethod(int strId) {
            mStrId = strId;
        }

        public int getDescriptionStrId() {
            return mStrId;
        }
    }

    /**
     * Constant order matters, because ordinal() indexes the settings arrays and VALUES drives the
     * loop in read(). name() is part of both the per-category file name and the enable-flag key.
     */
    public enum SettingsCategory {
        PORTRAIT(R.string.lbl_category_name_portrait),
        LANDSCAPE(R.string.lbl_category_name_landscape),
        LOCK_PORTRAIT(R.string.lbl_category_name_lock_portrait),
        LOCK_LANDSCAPE(R.string.lbl_category_name_lock_landscape)
        ;

        /**
         * Cached once because values() returns a new array on every call; the arrays in
         * WpChangerSettings are sized from it.
         */
        public static final SettingsCategory[] VALUES = values();

        private final int mStrId;

        SettingsCategory(int strId) {
            mStrId = strId;
        }

        public int getDescriptionStrId() {
            return mStrId;
        }
    }

    /**
     * Stored by name(); LINEAR is both the field default and the fallback in read().
     */
    public enum InterpolationMode {
        LINEAR(R.string.res_interpolation_linear),
        NEAREST(R.string.res_interpolation_nearest),
        AUTO(R.string.res_interpolation_auto),
        ;

        private final int mStrId;

        InterpolationMode(int strId) {
            mStrId = strId;
        }

        public int getDescriptionStrId() {
            return mStrId;
        }
    }

}
