/*
 * Resolves the organization's branding for the UI: colors, tinting color filters, a check-mark
 * drawable, and customized terms that replace the default "Binder", "Binders", "Meet" and
 * "Meeting" wording. A single shared instance is set up in two steps. initialize() loads resource
 * defaults, feature flags and locally stored wordings, and initializeWithISDK() then creates the
 * interactor that supplies server-side tag values. Each getter reads its tag, parses it, and falls
 * back to a resource default. For nav bar colors, appearance settings made through the SDK win
 * over tags. Wording tags are JSON objects keyed by language; they are parsed into maps and
 * written back to local storage, so they are still there when tags cannot be read.
 */
package com.belrazo.binder.ui.branding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.utils.ColorUtils;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.Appearance;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All mutable state lives in plain fields with no locking. Only creation of the single instance is
 * synchronized, so concurrent getters can race on the caches.
 */
public class OrgBranding {
    private static final String LOG_TAG = "OrgBranding";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private static volatile OrgBranding instance;

    // cache
    private int brandingColorCache;
    /**
     * Each cache field holds the color the matching filter or drawable getter last built from.
     * They start at 0, so a getter's filter stays null until it first resolves a color other than
     * 0.
     */
    private int brandingFgColorCache;
    private int lightBrandingColorCache;
    private int favoriteColorCache;
    private int meetColorCache;
    private int meetFgColorCache;
    private int navFgColorCache;
    private int selectedColorCache;
    /**
     * Built lazily by the matching getter and rebuilt only when its cache color changes, so
     * callers reuse one filter object per color.
     */
    private ColorFilter brandingColorFilter;
    private ColorFilter brandingFgColorFilter;
    private ColorFilter favoriteColorFilter;
    private ColorFilter meetColorFilter;
    private ColorFilter meetFgColorFilter;
    private ColorFilter navFgColorFilter;
    private ColorFilter lightBrandingColorFilter;
    /**
     * LightingColorFilter(BLACK, c) multiplies every RGB channel by 0 and then adds c while
     * keeping alpha. Any icon drawn with it becomes a flat c-colored silhouette. This initializer
     * runs in the constructor, so ApplicationDelegate's context must exist before getInstance is
     * first called.
     */
    private ColorFilter disabledColorFilter = new LightingColorFilter(Color.BLACK,
            ContextCompat.getColor(ApplicationDelegate.getContext(),
                    R.color.mx_disable_grey_08));
    /**
     * Calls an instance method from a field initializer. The default grey is read once at
     * construction, while getDefaultColor reads the resource again on every call.
     */
    private ColorFilter defaultColorFilter = new LightingColorFilter(Color.BLACK, getDefaultColor());
    private ColorFilter lightDefaultColorFilter = new LightingColorFilter(Color.BLACK, getLightDefaultColor());
    private Drawable selectedDrawable;

    // value
    private int brandingColorValue;
    private int brandingFgColorValue;
    private int meetColorValue;
    private int meetFgColorValue;
    private int favoriteColorValue;
    /**
     * Read by getErrorColor, where 0 means unset and the danger color resource is used instead.
     */
    private int errorColorValue;
    private int navBgColorValue;
    private int meetNavBgColorValue;
    private int navFgColorValue;
    private int meetNavFgColorValue;
    /**
     * Raw tag JSON last parsed for each wording. A load method compares against it so it reparses
     * only when the tag text changes or the dirty flag is set.
     */
    private String binderTagValue;
    private String bindersTagValue;
    private String meetTagValue;
    private String meetingTagValue;

    // default value
    private int brandingColorDefault;
    private int brandingFgColorDefault;
    private int meetColorDefault;
    private int meetFgColorDefault;
    private int favoriteColorDefault;
    private int navBgColorDefault;
    private int meetNavBgColorDefault;
    private int navFgColorDefault;
    private int meetNavFgColorDefault;
    /**
     * Fallback terms used by the resolve methods. loadDefaultWording sets them from original
     * strings, and setLanguage replaces them with strings from a given context.
     */
    private String binderWordingDefault;
    private String bindersWordingDefault;
    private String meetWordingDefault;
    private String meetingWordingDefault;

    // others
    private Map<String, String> binderWordings = new HashMap<>();
    private Map<String, String> bindersWordings = new HashMap<>();
    private Map<String, String> meetWordings = new HashMap<>();
    private Map<String, String> meetingWordings = new HashMap<>();

    /**
     * Storage key under which getBrandingColor writes the branding color as a decimal int string.
     */
    public static final String PREF_KEY_BRANDING_COLOR = "PREF_KEY_BRANDING_COLOR";

    private String appName;
    private String language;
    /**
     * When set, every load method reparses its tag even if the text is unchanged, and
     * getBrandingString reloads all wordings before substituting. It starts false, is set by
     * cleanup(), and is cleared by getBrandingString after the reload.
     */
    private boolean wordingDirtyFlag;
    /**
     * When true, no tag is read at all. Colors fall back to defaults, and wordings come only from
     * what initialize() loaded from storage.
     */
    private boolean offlineBrandingFlag;
    /**
     * Build flag used as the default value of the nav-customize tag, and as the answer when no tag
     * can be read.
     */
    private boolean navCustomizeFlag;
    /**
     * Null until initializeWithISDK(). While null, every getter behaves as if offline.
     */
    private BrandingInteractor brandingInteractor;

    /**
     * Private so instances come only from getInstance. The field initializers above resolve
     * colors, so construction needs a live application context.
     */
    private OrgBranding() {
    }

    /**
     * Reads the JSON object stored under key and puts every entry into wordingMap. Entries already
     * in the map under other keys are kept. If the stored text is empty, nothing happens. On a
     * JSONException the error is logged and the loop stops, so entries copied before the failure
     * stay.
     */
    private void loadWordingFromLocal(String key, Map<String, String> wordingMap) {
        if (wordingMap == null) {
            return;
        }

        String json = ApplicationDelegate.getInstance().readOrgBrandingFromLocal(key);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    wordingMap.put(k, jsonObject.getString(k));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "readWording error for key {}", key, e);
            }
        }
    }

    /**
     * Picks the term for the current language, or the default when the map has no entry or an
     * empty one. For example, with language "fr" and map {"en":"Project"}, it returns
     * binderWordingDefault. The three resolve methods below follow the same rule for their own map
     * and default.
     */
    private String resolveBinderWording() {
        String word = null;
        if (binderWordings.containsKey(language)) {
            word = binderWordings.get(language);
        }
        if (TextUtils.isEmpty(word)) {
            word = binderWordingDefault;
        }
        return word;
    }

    private String resolveBindersWording() {
        String word = null;
        if (bindersWordings.containsKey(language)) {
            word = bindersWordings.get(language);
        }
        if (TextUtils.isEmpty(word)) {
            word = bindersWordingDefault;
        }
        return word;
    }

    private String resolveMeetWording() {
        String word = null;
        if (meetWordings.containsKey(language)) {
            word = meetWordings.get(language);
        }
        if (TextUtils.isEmpty(word)) {
            word = meetWordingDefault;
        }
        return word;
    }

    private String resolveMeetingWording() {
        String word = null;
        if (meetingWordings.containsKey(language)) {
            word = meetingWordings.get(language);
        }
        if (TextUtils.isEmpty(word)) {
            word = meetingWordingDefault;
        }
        return word;
    }

    /**
     * Refreshes binderWordings from the W_Binder tag. The tag is a JSON object such as
     * {"en":"Project","de":"Projekt"}, which yields two map entries. An empty tag (offline, no
     * interactor, or unset) leaves the map as it is. Either way, a non-empty map is then
     * persisted, so storage always mirrors what is in memory.
     */
    private void loadBinderWording2() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("W_Binder", "");
        }
        Log.d(LOG_TAG, "loadBinderWording(), tag value: {}", value);
        if (!TextUtils.isEmpty(value)) {
            // if there is any new customized value then read and cache it
            if (!TextUtils.equals(value, binderTagValue) || wordingDirtyFlag) {
                // new wording, remember it
                binderTagValue = value;
                // The map is cleared before parsing, so languages dropped from the tag vanish too.
                // Because the tag text is remembered first, text that fails to parse leaves the
                // map empty, and it is not retried until the text changes or the dirty flag is
                // set.
                binderWordings.clear();
                try {
                    JSONObject json = new JSONObject(value);
                    Iterator<String> iter = json.keys();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // optString turns non-string values into text, so {"en":5} stores "5"
                            // rather than failing.
                            String val = json.optString(key);
                            binderWordings.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // write binderWordings to local storage.
        if (!binderWordings.isEmpty()) {
            JSONObject json = new JSONObject(binderWordings);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(
                    "PREF_KEY_WORDING_BINDER", json.toString());
        }
    }

    /**
     * Plural counterpart of loadBinderWording2. It reads W_Binders and stores under
     * PREF_KEY_WORDING_BINDERS; the two maps refresh independently of each other.
     */
    private void loadBindersWording2() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("W_Binders", "");
        }
        Log.d(LOG_TAG, "loadBindersWording(), tag value: {}", value);
        if (!TextUtils.isEmpty(value)) {
            // if there is any new customized value then read and cache it
            if (!TextUtils.equals(value, bindersTagValue) || wordingDirtyFlag) {
                // new wording, remember it
                bindersTagValue = value;
                bindersWordings.clear();
                try {
                    JSONObject json = new JSONObject(value);
                    Iterator<String> iter = json.keys();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String val = json.optString(key);
                            bindersWordings.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // write bindersWordings to local storage.
        if (!bindersWordings.isEmpty()) {
            JSONObject json = new JSONObject(bindersWordings);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(
                    "PREF_KEY_WORDING_BINDERS", json.toString());
        }
    }

    /**
     * The four loads share no state, so their order does not matter. This is called once from
     * initializeWithISDK and again from getBrandingString whenever the dirty flag is set.
     */
    private void loadAllWording() {
        loadBinderWording2();
        loadBindersWording2();
        loadMeetWording2();
        loadMeetingWording2();
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock after
     * creation, and the second check inside the lock stops two threads from each building an
     * instance.
     */
    public static OrgBranding getInstance() {
        if (instance == null) {
            synchronized (OrgBranding.class) {
                if (instance == null) {
                    instance = new OrgBranding();
                }
            }
        }
        return instance;
    }

    /**
     * Counterpart of loadBinderWording2 for the W_Meet tag and PREF_KEY_WORDING_MEET, with the
     * same reparse, clear and persist rules.
     */
    private void loadMeetWording2() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("W_Meet", "");
        }
        Log.d(LOG_TAG, "loadMeetWording(), tag value: {}", value);
        if (!TextUtils.isEmpty(value)) {
            if (!TextUtils.equals(value, meetTagValue) || wordingDirtyFlag) {
                // new wording, remember it
                meetTagValue = value;
                meetWordings.clear();
                try {
                    JSONObject json = new JSONObject(value);
                    Iterator<String> iter = json.keys();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String val = json.optString(key);
                            meetWordings.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!meetWordings.isEmpty()) {
            JSONObject json = new JSONObject(meetWordings);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(
                    "PREF_KEY_WORDING_MEET", json.toString());
        }
    }

    /**
     * Counterpart for the W_Meeting tag and PREF_KEY_WORDING_MEETING, with the same reparse, clear
     * and persist rules.
     */
    private void loadMeetingWording2() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("W_Meeting", "");
        }
        Log.d(LOG_TAG, "loadMeetingWording(), tag value: {}", value);
        if (!TextUtils.isEmpty(value)) {
            if (!TextUtils.equals(value, meetingTagValue) || wordingDirtyFlag) {
                // new wording, remember it
                meetingTagValue = value;
                meetingWordings.clear();
                try {
                    JSONObject json = new JSONObject(value);
                    Iterator<String> iter = json.keys();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String val = json.optString(key);
                            meetingWordings.put(key, val);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!meetingWordings.isEmpty()) {
            JSONObject json = new JSONObject(meetingWordings);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(
                    "PREF_KEY_WORDING_MEETING", json.toString());
        }
    }

    /**
     * Only merges from storage; it never reads tags. Called from initialize() before any
     * interactor exists, so previously saved wordings are available from the start and in offline
     * mode.
     */
    private void loadLocalWording() {
        loadWordingFromLocal("PREF_KEY_WORDING_BINDER", binderWordings);
        loadWordingFromLocal("PREF_KEY_WORDING_BINDERS", bindersWordings);
        loadWordingFromLocal("PREF_KEY_WORDING_MEET", meetWordings);
        loadWordingFromLocal("PREF_KEY_WORDING_MEETING", meetingWordings);
    }

    /**
     * Releases the interactor's resources but keeps the reference. It empties all four wording
     * maps and raises the dirty flag, so the next getBrandingString that sees a placeholder
     * reloads every wording from tags. Stored copies in local storage are not touched here.
     */
    public void cleanup() {
        if (brandingInteractor != null) {
            brandingInteractor.cleanup();
        }
        binderWordings.clear();
        bindersWordings.clear();
        meetWordings.clear();
        meetingWordings.clear();
        wordingDirtyFlag = true;
    }

    /**
     * get specific Binder wording via the key
     *
     * @param key: language tag
     * @return wording for the key if available, or the default "Binder" wording otherwise
     */
    public String getBinderWording(String key) {
        // The tag is reloaded on every call, then key is looked up exactly. A missing or empty
        // entry yields the localized R.string.Binder, not binderWordingDefault, so this can differ
        // from what getBrandingString substitutes.
        loadBinderWording2();
        String binder = binderWordings.get(key);
        if (TextUtils.isEmpty(binder)) {
            binder = ApplicationDelegate.getString(R.string.Binder);
        }
        return binder;
    }

    /**
     * get specific Binders wording via the key
     *
     * @param key: language tag
     * @return wording for the key if available, or the default "Binders" wording otherwise
     */
    public String getBindersWording(String key) {
        // Same as getBinderWording, but for the plural map and the R.string.Binders fallback.
        loadBindersWording2();
        String binders = bindersWordings.get(key);
        if (TextUtils.isEmpty(binders)) {
            binders = ApplicationDelegate.getString(R.string.Binders);
        }
        return binders;
    }

    /**
     * @return customized main branding color or default color
     */
    public int getBrandingColor() {
        // A missing tag gives the resource default, and an unparsable tag keeps the previous
        // value. For example, tag "#FF0000" parses to 0xFFFF0000, which differs from the initial
        // 0, so it is stored and persisted as "-65536".
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_Color", "");
            Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", value);
        }
        int color;
        if (TextUtils.isEmpty(value)) {
            color = brandingColorDefault;
        } else {
            color = parseColorOr(value, brandingColorValue);
        }

        // Storage is written only when the color actually changes, which avoids a write on every
        // call.
        if (color != brandingColorValue) {
            // color  => primary color
            brandingColorValue = color;
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal(
                    OrgBranding.PREF_KEY_BRANDING_COLOR, String.valueOf(brandingColorValue));
        }
        return brandingColorValue;
    }

    /**
     * @return customized main branding color filter or default color filter
     */
    public ColorFilter getBrandingColorFilter() {
        // Resolves the same tag as getBrandingColor but tracks its own cache. Filter and int value
        // update independently, and this getter never persists anything.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_Color", "");
            Log.d(LOG_TAG, "getBrandingColorFilter(), tag value: {}", value);
        }
        int color = 0;
        if (TextUtils.isEmpty(value)) {
            color = brandingColorDefault;
        } else {
            color = parseColorOr(value, brandingColorCache);
        }

        if (color != brandingColorCache) {
            brandingColorCache = color;
            brandingColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return brandingColorFilter;
    }

    /**
     * Same resolution as getBrandingColor for the foreground tag, but the result is not persisted.
     */
    public int getBrandingForegroundColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_FgColor", "");
            Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", value);
        }
        int color;
        if (TextUtils.isEmpty(value)) {
            color = brandingFgColorDefault;
        } else {
            color = parseColorOr(value, brandingFgColorValue);
        }
        if (color != brandingFgColorValue) {
            brandingFgColorValue = color;
        }
        return brandingFgColorValue;
    }

    // get branding foreground color filter
    public ColorFilter getBrandingForegroundColorFilter() {
        // The filter is rebuilt only when the foreground color changes; the same object is
        // returned otherwise.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_FgColor", "");
        }
        Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", value);
        int color = 0;
        if (TextUtils.isEmpty(value)) {
            color = brandingFgColorDefault;
        } else {
            color = parseColorOr(value, brandingFgColorCache);
        }
        if (color != brandingFgColorCache) {
            brandingFgColorCache = color;
            brandingFgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return brandingFgColorFilter;
    }

    /**
     * Only strings containing "{{" are processed; others are returned untouched. Placeholders
     * match exactly and are case-sensitive. For example, "New {{Binder}}" with language "en" and
     * map {"en":"Project"} becomes "New Project". The terms and appName come from
     * loadDefaultWording, so initialize() should run before any placeholder string is passed. A
     * null argument throws at indexOf.
     */
    public String getBrandingString(String string) {
        if (string.indexOf("{{") > -1) {
            // Reload happens only after cleanup(). The flag starts false, so until then
            // substitution relies on what initialize() and initializeWithISDK() loaded.
            if (wordingDirtyFlag) {
                loadAllWording();
                wordingDirtyFlag = false;
            }
            string = string.replace("{{Binder}}", resolveBinderWording());
            string = string.replace("{{Binders}}", resolveBindersWording());
            string = string.replace("{{Meet}}", resolveMeetWording());
            string = string.replace("{{Meeting}}", resolveMeetingWording());
            string = string.replace("{{Belrazo}}", appName);
        }
        return string;
    }

    /**
     * fall back app default color
     */
    public int getDefaultColor() {
        // Reads the resource on each call, unlike getDefaultColorFilter, which returns the filter
        // built once at construction.
        return ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mxGrey60);
    }

    /**
     * fall back app default color filter
     */
    public ColorFilter getDefaultColorFilter() {
        return defaultColorFilter;
    }

    /**
     * fall back app disabled color
     */
    public int getDisabledColor() {
        return ContextCompat.getColor(ApplicationDelegate.getContext(),
                R.color.mx_disable_grey_08);
    }

    /**
     * fall back app disabled color filter
     */
    public ColorFilter getDisabledColorFilter() {
        return disabledColorFilter;
    }

    /**
     * A value of 0 counts as unset, so the danger color resource is used.
     */
    public int getErrorColor() {
        return errorColorValue != 0 ? errorColorValue :
                ApplicationDelegate.getColor(R.color.mxColorDanger);
    }

    /**
     * Same pattern as getBrandingForegroundColor, for the B_Favorite_Color tag. Nothing is
     * persisted.
     */
    public int getFavoriteColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Favorite_Color", "");
        }
        Log.d(LOG_TAG, "getFavoriteColor(), tag value: {}", value);
        int color;
        if (TextUtils.isEmpty(value)) {
            color = favoriteColorDefault;
        } else {
            color = parseColorOr(value, favoriteColorValue);
        }

        if (color != favoriteColorValue) {
            // color  => favorite color
            favoriteColorValue = color;
        }
        return favoriteColorValue;
    }

    /**
     * @return customized favorite color filter or default color filter
     */
    public ColorFilter getFavoriteColorFilter() {
        // Rebuilds the favorite filter only when the resolved color differs from its own cache.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Favorite_Color", "");
        }
        Log.d(LOG_TAG, "getFavoriteColorFilter(), tag value: {}", value);
        int color = 0;
        if (TextUtils.isEmpty(value)) {
            color = favoriteColorDefault;
        } else {
            color = parseColorOr(value, favoriteColorCache);
        }

        if (color != favoriteColorCache) {
            // color  => favorite color
            favoriteColorCache = color;
            favoriteColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return favoriteColorFilter;
    }

    /**
     * Return a **light** version of the branding color. Blend with white
     */
    public int getLightBrandingColor() {
        // Recomputed on every call with no cache. An unparsable tag falls back to the default, not
        // to a previous value. Both this and the filter pass 0.7f to ColorUtils.lighter, so they
        // agree.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_Color", "");
        }
        Log.d(LOG_TAG, "getLightBrandingColorFilter(), tag value: {}", value);
        int color = 0;
        if (TextUtils.isEmpty(value)) {
            color = brandingColorDefault;
        } else {
            color = parseColorOr(value, brandingColorDefault);
        }
        return (ColorUtils.lighter(color, 0.7f));
    }

    /**
     * Return a color-filter intended to draw a **light** version of the image. Blend with white
     * <p>
     * A light color of branding.</p>
     */
    public ColorFilter getLightBrandingColorFilter() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_Color", "");
        }
        Log.d(LOG_TAG, "getLightBrandingColorFilter(), tag value: {}", value);
        int color = 0;
        if (TextUtils.isEmpty(value)) {
            color = brandingColorDefault;
        } else {
            // The cache holds the color before lightening, so the comparison is on the raw
            // branding color and lighter runs only when that changes.
            color = parseColorOr(value, lightBrandingColorCache);
        }

        if (color != lightBrandingColorCache) {
            // color  => primary color
            lightBrandingColorCache = color;
            lightBrandingColorFilter = new LightingColorFilter(Color.BLACK,
                    ColorUtils.lighter(color, 0.7f));
        }
        return lightBrandingColorFilter;
    }

    /**
     * fall back app light default color
     */
    public int getLightDefaultColor() {
        // Reads the resource on each call. The matching filter was built once at construction.
        return ContextCompat.getColor(ApplicationDelegate.getContext(), R.color.mxGrey40);
    }

    /**
     * fall back app light default color filter
     */
    public ColorFilter getLightDefaultColorFilter() {
        return lightDefaultColorFilter;
    }

    /**
     * An SDK appearance color overrides the tag. Otherwise the usual rule applies: an empty tag
     * gives the default, and an unparsable tag keeps the previous value.
     */
    public int getMeetColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_Color", "");
            Log.d(LOG_TAG, "getMeetColor(), tag value: {}", value);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetColorDefault;
        } else {
            color = parseColorOr(value, meetColorValue);
        }
        if (color != meetColorValue) {
            // color  => Meet color
            meetColorValue = color;
        }
        return meetColorValue;
    }

    /**
     * Same precedence as getMeetColor, but the filter is rebuilt only when the color differs from
     * meetColorCache.
     */
    public ColorFilter getMeetColorFilter() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_Color", "");
            Log.d(LOG_TAG, "getMeetColorFilter(), tag value: {}", value);
        }
        int color = 0;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColorFilter(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetColorDefault;
        } else {
            color = parseColorOr(value, meetColorCache);
        }

        if (color != meetColorCache) {
            // color  => Meet color
            meetColorCache = color;
            meetColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return meetColorFilter;
    }

    /**
     * Appearance foreground first, then the B_Meet_FgColor tag, then meetFgColorDefault.
     */
    public int getMeetForegroundColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_FgColor", "");
            Log.d(LOG_TAG, "getMeetForegroundColor(), tag value: {}", value);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetFgColorDefault;
        } else {
            color = parseColorOr(value, meetFgColorValue);
        }

        if (color != meetFgColorValue) {
            meetFgColorValue = color;
        }
        return meetFgColorValue;
    }

    // get Meet foreground color filter
    public ColorFilter getMeetForegroundColorFilter() {
        // Filter counterpart of getMeetForegroundColor with its own cache.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_FgColor", "");
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), tag value: {}", value);
        }
        int color = 0;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetFgColorDefault;
        } else {
            color = parseColorOr(value, meetFgColorCache);
        }

        if (color != meetFgColorCache) {
            meetFgColorCache = color;
            meetFgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return meetFgColorFilter;
    }

    /**
     * Uses the same tag and appearance slot as getMeetColor, but falls back to a separate nav-bar
     * default and keeps its own value field.
     */
    public int getMeetNavBgColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_Color", "");
            Log.d(LOG_TAG, "getMeetNavBgColor(), tag value: {}", value);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetNavBgColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetNavBgColorDefault;
        } else {
            color = parseColorOr(value, meetNavBgColorValue);
        }
        if (color != meetNavBgColorValue) {
            meetNavBgColorValue = color;
        }
        return meetNavBgColorValue;
    }

    /**
     * Uses the same tag and slot as getMeetForegroundColor, with the nav-bar foreground default.
     */
    public int getMeetNavFgColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Meet_FgColor", "");
            Log.d(LOG_TAG, "getMeetNavFgColor(), tag value: {}", value);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetNavFgColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = meetNavFgColorDefault;
        } else {
            color = parseColorOr(value, meetNavFgColorValue);
        }
        if (color != meetNavFgColorValue) {
            meetNavFgColorValue = color;
        }
        return meetNavFgColorValue;
    }

    /**
     * get specific Meet wording via the key
     *
     * @param key: language tag
     * @return wording for the key if available, or the default "Meet" wording otherwise
     */
    public String getMeetWording(String key) {
        // Reloads the Meet tag, then looks key up exactly, falling back to the localized
        // R.string.Meet.
        loadMeetWording2();
        String meet = meetWordings.get(key);
        if (TextUtils.isEmpty(meet)) {
            meet = ApplicationDelegate.getString(R.string.Meet);
        }
        return meet;
    }

    /**
     * Precedence: when nav customization is off, the resource default is used. Otherwise the SDK
     * appearance wins, then the branding color (a missing tag falls back to getBrandingColor,
     * which may persist that color), then the parsed tag. isNavCustomizeEnabled returns true
     * whenever any appearance color is set, so the appearance branch is reachable.
     */
    public int getNavBgColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Mobile_NavBar_BgColor", "");
        }
        Log.d(LOG_TAG, "getNavBgColor(), tag value: {}", value);
        int color = 0;
        if (!isNavCustomizeEnabled()) {
            color = navBgColorDefault;
        } else if (getAppearanceColor(NavColorSlot.CHAT_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.CHAT_NAV_BG);
            Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = getBrandingColor();
        } else {
            color = parseColorOr(value, navBgColorValue);
        }

        if (color != navBgColorValue) {
            navBgColorValue = color;
        }
        return navBgColorValue;
    }

    /**
     * Same precedence as getNavBgColor for the foreground, falling back to
     * getBrandingForegroundColor when the tag is missing.
     */
    public int getNavFgColor() {
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Mobile_NavBar_FgColor", "");
        }
        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", value);
        int color = 0;
        if (!isNavCustomizeEnabled()) {
            color = navFgColorDefault;
        } else if (getAppearanceColor(NavColorSlot.CHAT_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.CHAT_NAV_FG);
            Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = getBrandingForegroundColor();
        } else {
            color = parseColorOr(value, navFgColorValue);
        }

        if (color != navFgColorValue) {
            navFgColorValue = color;
        }
        return navFgColorValue;
    }

    public ColorFilter getNavFgColorFilter() {
        // Returns null while customization is off, so callers must treat null as "leave the icon
        // untinted".
        if (!isNavCustomizeEnabled()) {
            return null;
        }
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Mobile_NavBar_FgColor", "");
        }
        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", value);
        int color = 0;
        if (getAppearanceColor(NavColorSlot.CHAT_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.CHAT_NAV_FG);
            Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", value);
        } else if (TextUtils.isEmpty(value)) {
            color = getBrandingForegroundColor();
        } else {
            color = parseColorOr(value, navFgColorCache);
        }

        if (color != navFgColorCache) {
            navFgColorCache = color;
            navFgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return navFgColorFilter;
    }

    /**
     * @return check mark drawable filled with the branding color
     */
    public Drawable getSelectedDrawable() {
        // The drawable is redrawn only when the branding color changes, and one BitmapDrawable is
        // returned to every caller.
        String value = null;
        if (!offlineBrandingFlag && brandingInteractor != null) {
            value = brandingInteractor.getTagValue("B_Branding_Color", "");
        }
        Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", value);
        int color;
        if (TextUtils.isEmpty(value)) {
            color = brandingColorDefault;
        } else {
            color = parseColorOr(value, selectedColorCache);
        }

        if (color != selectedColorCache) {
            selectedColorCache = color;
            // Geometry is in units scaled by half the density. At density 2.0, scale is 1, giving
            // an 88 px bitmap centered at 44; at density 3.0 it is 132 px.
            float scale = UIDevice.getDensity(ApplicationDelegate.getContext()) / 2;
            int size = (int) (88 * scale);
            float halfSize = 44 * scale;
            int redRadius = (int) halfSize;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Transparent background, so only the circle and check mark are visible.
            bitmap.eraseColor(0x00000000);
            Canvas canvas = new Canvas(bitmap);
            Paint mDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mDefaultPaint.setStrokeCap(Paint.Cap.ROUND);
            mDefaultPaint.setStrokeJoin(Paint.Join.ROUND);
            mDefaultPaint.setStyle(Paint.Style.STROKE);
            mDefaultPaint.setStrokeWidth(3 * scale);
            mDefaultPaint.setColor(Color.WHITE);
            // A white 3-unit stroke at radius 21 spans 19.5 to 22.5. The fill drawn next covers up
            // to 21, leaving a 1.5-unit white ring outside the colored disc.
            canvas.drawCircle(redRadius, redRadius, 21 * scale, mDefaultPaint);
            mDefaultPaint.setStyle(Paint.Style.FILL);
            mDefaultPaint.setColor(color);
            canvas.drawCircle(redRadius, redRadius, 21 * scale, mDefaultPaint);
            mDefaultPaint.setStyle(Paint.Style.STROKE);
            mDefaultPaint.setStrokeWidth(3 * scale);
            mDefaultPaint.setColor(Color.WHITE);
            // Two white segments, from (34,42) to (44,53) and on to (58,31), form the check mark.
            canvas.drawLine(34 * scale, 42 * scale, halfSize, 53 * scale, mDefaultPaint);
            canvas.drawLine(halfSize, 53 * scale, 58 * scale, 31 * scale, mDefaultPaint);
            Resources resources = ApplicationDelegate.getContext().getResources();
            selectedDrawable = new BitmapDrawable(resources, bitmap);
        }
        return selectedDrawable;
    }

    /**
     * Must run before the getters. Without it, every default stays 0, offline mode is off, and the
     * wording terms are null. The flags read here apply until the next call.
     */
    public void initialize() {
        offlineBrandingFlag = (Flaggr.getInstance().isEnabled(R.bool.enable_offline_branding));
        navCustomizeFlag = Flaggr.getInstance().isEnabled(R.bool.enable_navbar_customize);
        brandingColorDefault = ApplicationDelegate.getColor(R.color.mxColorPrimary);
        brandingFgColorDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        meetColorDefault = ApplicationDelegate.getColor(R.color.mxColorMeet);
        meetFgColorDefault = ApplicationDelegate.getColor(R.color.mxWhite);
        favoriteColorDefault = ApplicationDelegate.getColor(R.color.mxColorFavorite);
        navBgColorDefault = ApplicationDelegate.getColor(R.color.mxColorNavBg);
        navFgColorDefault = ApplicationDelegate.getColor(R.color.mxColorNavFg);
        meetNavBgColorDefault = ApplicationDelegate.getColor(R.color.mxColorMeetNavBg);
        meetNavFgColorDefault = ApplicationDelegate.getColor(R.color.mxColorMeetNavFg);
        loadDefaultWording();
        loadLocalWording();
    }

    /**
     * Call after initialize(), since the offline flag read there decides whether this interactor
     * is ever consulted. The first loadAllWording here parses every wording tag and persists the
     * results.
     */
    public void initializeWithISDK() {
        brandingInteractor = new BrandingInteractorImpl();
        loadAllWording();
    }

    /**
     * An SDK appearance color in any of the four slots forces true. Otherwise the
     * B_Mobile_Customize_NavBar tag decides, with the build flag supplied as its default, and only
     * the exact text "1" enables. When offline or before the interactor exists, the build flag
     * alone decides.
     */
    public boolean isNavCustomizeEnabled() {
        // Priority 1, android sdk over the web flag
        if (getAppearanceColor(NavColorSlot.CHAT_NAV_BG) == -1
                && getAppearanceColor(NavColorSlot.CHAT_NAV_FG) == -1
                && getAppearanceColor(NavColorSlot.MEET_NAV_BG) == -1
                && getAppearanceColor(NavColorSlot.MEET_NAV_FG) == -1) {
            // Priority 2, web over the flag
            if (!offlineBrandingFlag && brandingInteractor != null) {
                String key = "B_Mobile_Customize_NavBar";
                String valueDefault = navCustomizeFlag ? "1" : "0";
                String value = brandingInteractor.getTagValue(key, valueDefault);
                Log.d(LOG_TAG, "Customize tag value: {}", value);
                return "1".equals(value);
            }
            // Priority 3, use android flag
            return navCustomizeFlag;
        } else {
            return true;
        }
    }

    /**
     * Sets appName and language, which getBrandingString needs, and the terms from original
     * strings via getOrigString.
     */
    public void loadDefaultWording() {
        appName = ApplicationDelegate.getApplicationName();
        language = ApplicationDelegate.getLanguage();
        binderWordingDefault = ApplicationDelegate.getOrigString(R.string._Binder_);
        bindersWordingDefault = ApplicationDelegate.getOrigString(R.string._Binders_);
        meetWordingDefault = ApplicationDelegate.getOrigString(R.string._Meet_);
        meetingWordingDefault = ApplicationDelegate.getOrigString(R.string._Meeting_);
    }

    /**
     * Switches the language used by the resolve methods and reloads the default terms from the
     * given context. The maps already hold every language, so the next getBrandingString picks the
     * new one without a reload. appName is left unchanged.
     */
    public void setLanguage(String language, Context context) {
        this.language = language;
        binderWordingDefault = context.getString(R.string._Binder_);
        bindersWordingDefault = context.getString(R.string._Binders_);
        meetWordingDefault = context.getString(R.string._Meet_);
        meetingWordingDefault = context.getString(R.string._Meeting_);
    }

    /**
     * The four nav-bar color slots that an SDK appearance can override.
     */
    private enum NavColorSlot {CHAT_NAV_BG, CHAT_NAV_FG, MEET_NAV_BG, MEET_NAV_FG}

    // color set through the SDK appearance, or -1 if none
    private int getAppearanceColor(NavColorSlot slot) {
        // -1 means "no appearance color", which is also what is returned when no client delegate
        // exists. Since -1 is 0xFFFFFFFF, opaque white set through the SDK reads as unset.
        int color = -1;
        ChatClientDelegate clientDelegate = ChatClient.getClientDelegate();
        if (clientDelegate == null) {
            return color;
        }

        AppearanceManager appearanceManager = clientDelegate.getAppearanceManager();
        Appearance chatAppearance = appearanceManager.getChatAppearance();
        Appearance meetAppearance = appearanceManager.getMeetAppearance();
        switch (slot) {
            case CHAT_NAV_BG:
                color = chatAppearance.getNavBackgroundColor();
                break;
            case CHAT_NAV_FG:
                color = chatAppearance.getNavForegroundColor();
                break;
            case MEET_NAV_FG:
                color = meetAppearance.getNavForegroundColor();
                break;
            case MEET_NAV_BG:
                color = meetAppearance.getNavBackgroundColor();
                break;
        }
        return color;
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names. For example,
     * "#80FF0000" gives 0x80FF0000. Anything else throws IllegalArgumentException, which is
     * logged, and fallback is returned instead.
     */
    private int parseColorOr(String colorString, int fallback) {
        int color = fallback;
        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "parseColor: unknownColor {}", colorString, e);
        }
        return color;
    }
}
