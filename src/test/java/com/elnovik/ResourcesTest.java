/*
 * Robolectric tests that walk the generated R class by reflection and check that the app's
 * resources resolve and load. They check that ids map back to their own names, that texts are
 * non-empty, that colors and dimensions have the expected values and units, and that drawables,
 * layouts, menus and animations load. They also check that styleable arrays read attributes from a
 * built attribute set, that themes apply, and that the XML files and the manifest point at the
 * expected resources. The helpers fields and id turn a nested R class into its static fields and
 * their int values, and most tests loop over those. The tests share only the application and its
 * Resources held in instance fields, and need no order among themselves.
 */
package com.elnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    /** The static fields of one nested class of R, in declaration order. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static int id(Field field) {
        try {
            // The receiver is ignored for a static field, so null is passed.
            // IllegalAccessException becomes an AssertionError, so the test fails without callers
            // declaring the checked exception.
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void everyIdNamesItsOwnResource() {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // Styleable fields are attribute arrays and index constants rather than resource ids,
            // so getResourceName could not map them back to a name.
            if (type == R.styleable.class) {
                continue;
            }
            for (Field field : fields(type)) {
                // For example, the field app_name in R.string must resolve to
                // "com.elnovik:string/app_name".
                String expected = "com.elnovik:" + type.getSimpleName() + "/" + field.getName();
                assertEquals(expected, res.getResourceName(id(field)));
                count++;
            }
        }
        // The count sums fields of every nested class except styleable. Adding or removing any
        // resource therefore changes the total and fails this assertion until the number is
        // updated.
        assertEquals(1736, count);
    }

    @Test
    public void textsLoad() {
        for (Field field : fields(R.string.class)) {
            assertFalse(field.getName(), res.getString(id(field)).isEmpty());
        }
        assertEquals("App name", res.getString(R.string.app_name));
        // The format argument fills the string's placeholder, giving "Share badge format Gold".
        assertEquals("Share badge format Gold", res.getString(R.string.share_badge_format, "Gold"));
        for (Field field : fields(R.plurals.class)) {
            // Quantity 2 selects the "other" form in English plural rules; below, 1 selects the
            // "one" form and 5 the "other" form.
            assertFalse(res.getQuantityString(id(field), 2).isEmpty());
        }
        assertEquals("Reply", res.getQuantityString(R.plurals.replies_plurals, 1));
        assertEquals("Replies", res.getQuantityString(R.plurals.replies_plurals, 5));
        for (Field field : fields(R.array.class)) {
            assertTrue(res.getStringArray(id(field)).length > 0);
        }
    }

    @Test
    public void valuesLoad() {
        for (Field field : fields(R.color.class)) {
            // There is no assertion here: the loop only proves that each color id resolves without
            // throwing.
            res.getColor(id(field), null);
        }
        // The values are ARGB ints, so 0x66000000 is black with alpha 0x66.
        assertEquals(0xFFFFFFFF, res.getColor(R.color.white, null));
        assertEquals(0x66000000, res.getColor(R.color.black_40, null));
        assertEquals(0x00000000, res.getColor(R.color.transparent, null));
        TypedValue value = new TypedValue();
        for (Field field : fields(R.dimen.class)) {
            res.getValue(id(field), value, true);
            // The expected unit comes from the name: a dimen whose lowercased name contains
            // "text", such as "title_text_size", must be in sp, and every other dimen in dp.
            // Resolving references first means the unit checked is that of the final value.
            int unit = field.getName().toLowerCase().contains("text")
                    ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
            assertEquals(field.getName(), unit, value.getComplexUnit());
            assertTrue(res.getDimension(id(field)) > 0);
        }
        assertFalse(res.getBoolean(R.bool.isTablet));
        // Only distinctness is required, not particular numbers.
        assertTrue(res.getInteger(R.integer.tag_type_article) != res.getInteger(R.integer.tag_type_selection));
    }

    @Test
    public void drawablesLoad() {
        for (Field field : fields(R.drawable.class)) {
            assertNotNull(field.getName(), res.getDrawable(id(field), null));
        }
    }

    @Test
    public void layoutsInflateIntoParentAndMenusInflate() {
        FrameLayout parent = new FrameLayout(app);
        List<Field> layouts = fields(R.layout.class);
        for (Field field : layouts) {
            // With attachToRoot true, each inflated view is added to parent. The child count below
            // then equals the number of layouts only if each layout adds exactly one child.
            LayoutInflater.from(app).inflate(id(field), parent, true);
        }
        assertEquals(layouts.size(), parent.getChildCount());
        for (Field field : fields(R.menu.class)) {
            // A new PopupMenu per menu resource keeps items from one menu out of the next menu's
            // count.
            PopupMenu popup = new PopupMenu(app, parent);
            popup.inflate(id(field));
            assertEquals(0, popup.getMenu().size());
        }
    }

    @Test
    public void animationsLoad() {
        for (Field field : fields(R.anim.class)) {
            Animation animation = AnimationUtils.loadAnimation(app, id(field));
            String name = field.getName();
            // The expected class follows the name: "fade" gives AlphaAnimation, "zoom" or "bounce"
            // gives ScaleAnimation, and any other name gives TranslateAnimation. The check
            // compares exact classes, so a subclass or an AnimationSet fails.
            Class<?> kind = name.contains("fade") ? AlphaAnimation.class
                    : name.contains("zoom") || name.contains("bounce") ? ScaleAnimation.class
                    : TranslateAnimation.class;
            assertEquals(name, kind, animation.getClass());
            assertTrue(animation.getDuration() > 0);
        }
    }

    @Test
    public void styleablesReadTheirAttributesAndThemesApply() throws Exception {
        // Keys are attribute entry names and values are the raw strings placed in the attribute
        // set. The check at the end requires this key set to equal the set of attributes actually
        // read.
        Map<String, String> given = Map.ofEntries(
                Map.entry("actionBarIconColor", "#ff112233"), Map.entry("bottomInputBackground", "#ff445566"),
                Map.entry("bottomInputHint", "Hint"), Map.entry("bottomInputTextColor", "#ff778899"),
                Map.entry("buttonFont", "button.ttf"), Map.entry("editTextFont", "edit.ttf"),
                Map.entry("ic", "@drawable/add_icon"), Map.entry("radioButtonFont", "radio.ttf"),
                Map.entry("text", "Text"), Map.entry("text_color", "#ffaabbcc"),
                Map.entry("textViewFont", "view.ttf"), Map.entry("type", "3"));
        Set<String> read = new HashSet<>();
        for (Field array : fields(R.styleable.class)) {
            // Int index constants share this class with the arrays and are skipped here, then used
            // in the inner loop.
            if (!array.getType().isArray()) {
                continue;
            }
            int[] attrs = (int[]) array.get(null);
            AttributeSetBuilder builder = Robolectric.buildAttributeSet();
            for (int attr : attrs) {
                builder.addAttribute(attr, given.get(res.getResourceEntryName(attr)));
            }
            AttributeSet set = builder.build();
            // The returned TypedArray is ordered like attrs, which is why the index constants can
            // address it.
            TypedArray typed = app.obtainStyledAttributes(set, attrs);
            String prefix = array.getName() + "_";
            for (Field index : fields(R.styleable.class)) {
                // Index constants for an array X are named X_attr, so "X_text" yields the
                // attribute "text" and its position in attrs.
                if (index.getName().startsWith(prefix) && index.getType() == int.class) {
                    String attr = index.getName().substring(prefix.length());
                    int at = id(index);
                    assertEquals(attr, res.getResourceEntryName(attrs[at]));
                    if (attr.equals("ic")) {
                        // "ic" holds a drawable reference, so its resource id is compared instead
                        // of a string.
                        assertEquals(R.drawable.add_icon, typed.getResourceId(at, 0));
                    } else {
                        assertEquals(index.getName(), given.get(attr), typed.getString(at));
                    }
                    read.add(attr);
                }
            }
            // The TypedArray must not be read after recycle.
            typed.recycle();
        }
        assertEquals(given.keySet(), read);
        for (Field field : fields(R.style.class)) {
            // Only styles whose names end in Theme or ThemeOverlay are checked, each in its own
            // new theme.
            if (field.getName().endsWith("Theme") || field.getName().endsWith("ThemeOverlay")) {
                Resources.Theme theme = res.newTheme();
                theme.applyStyle(id(field), true);
                assertTrue(field.getName(), theme.resolveAttribute(android.R.attr.textColorPrimary, new TypedValue(), true));
            }
        }
    }

    private XmlResourceParser root(int id) throws Exception {
        XmlResourceParser parser = res.getXml(id);
        // This skips START_DOCUMENT and any other events up to the root tag. At END_DOCUMENT next
        // keeps returning the same event, so the assertion ends what would otherwise be an endless
        // loop.
        while (parser.next() != XmlPullParser.START_TAG) {
            assertTrue(parser.getEventType() != XmlPullParser.END_DOCUMENT);
        }
        return parser;
    }

    @Test
    public void xmlParsesAndManifestUsesIt() throws Exception {
        XmlResourceParser widget = root(R.xml.elnovik_appwidget_info);
        assertEquals("appwidget-provider", widget.getName());
        // The default of 0 is returned when initialLayout is absent, so a missing attribute fails
        // the comparison.
        assertEquals(R.layout.widget_layout,
                widget.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        assertEquals("network-security-config", root(R.xml.network_security_config).getName());
        ApplicationInfo info = app.getApplicationInfo();
        // These fields come from the manifest, tying its label, theme and network security config
        // to the resources checked above.
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals(R.style.Elnovik_Theme, info.theme);
        assertEquals(R.xml.network_security_config, info.networkSecurityConfigRes);
    }
}
