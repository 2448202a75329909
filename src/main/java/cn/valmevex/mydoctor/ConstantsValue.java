package cn.valmevex.mydoctor;

/**
 * Extra keys that carry a model between screens.
 */
public class ConstantsValue {
    public static final String KEY_HOSPITAL = "hospital";
}
