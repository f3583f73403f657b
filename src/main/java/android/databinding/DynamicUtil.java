package android.databinding;

/**
 * Null-safe unboxing used by the binding classes: a null value reads as the type's default.
 */
public class DynamicUtil {

    public static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed.intValue();
    }

    public static boolean safeUnbox(Boolean boxed) {
        return boxed == null ? false : boxed.booleanValue();
    }
}
