package cn.valmevex.mydoctor;

/**
 * Which part of the main screen to open ("gointent" extra).
 */
public class AppDefines {
    public static final int FRAGMENT_INDEX_FIND = 1;
}
