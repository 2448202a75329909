package cn.valmevex.mydoctor;

/**
 * Extra keys and request codes shared by the list screens.
 */
public class D {
    /** The title extra DoctorListActivity reads (its KEY_TITLE). */
    public static final String KEY_DOCTOR_TITLE = "title";

    /** The request code of the screens home's lists open. */
    public static final int REQUEST_CODE_HOME = 101;
}
